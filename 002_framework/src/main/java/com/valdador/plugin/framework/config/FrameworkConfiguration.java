package com.valdador.plugin.framework.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Konfiguracja ramy wtyczek zawierająca katalog ramy wtyczek oraz dodatkowe
 * właściwości konfiguracji.
 */
public class FrameworkConfiguration{
	
	private File homeDirectory;
	
	/**
	 * Entries are copied in at construction, so later changes to the caller's map do not affect
	 * this configuration.
	 */
	private final Map<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Tworzy nową konfigurację ramy wtyczek na podstawie katalogu ramy wtyczek.
	 * 
	 * @param homeDirectory katalog ramy wtyczek
	 * @throws IllegalArgumentException jeśli brakuje lokacji katalogu ramy wtyczek
	 */
	public FrameworkConfiguration(File homeDirectory){
		// Null properties are allowed and leave the configuration empty.
		this(homeDirectory, null);
	}
	
	/**
	 * Tworzy nową konfigurację frameworka wtyczek Plug-in na podstawie katalogu
	 * lokalnego ramy wtyczek oraz dodatkowych właściwości konfiguracji.
	 * 
	 * @param homeDirectory katalog ramy wtyczek
	 * @param properties dodatkowe właściwości konfiguracji
	 * @throws IllegalArgumentException jeśli brakuje lokacji katalogu ramy wtyczek
	 */
	public FrameworkConfiguration(File homeDirectory, Map<String, Object> properties){
		Assert.notNull(homeDirectory, "Home directory must not be null");
		this.homeDirectory = homeDirectory;
		if(properties != null){
			this.properties.putAll(properties);
		}
	}
	
	public File getHomeDirectory(){
		return homeDirectory;
	}
	
	/**
	 * Zwraca właściwość o przekazanym kluczu.
	 * 
	 * @param key klucz właściwości.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key){
		Object property = properties.get(key);
		if(property != null){
			// The cast is unchecked. A wrong target type surfaces as ClassCastException where the
			// caller assigns the result.
			return (T) property;
		}
		
		return null;
	}
	
	/**
	 * Dodaje właściwość konfiguracji frameworka wtyczek Plug-in, o ile
	 * właściwość o tym kluczu nie została jeszcze dodana.
	 * 
	 * @param key klucz właściwości.
	 * @param property wartość właściwości
	 */
	public void addProperty(String key, Object property){
		// The first value for a key wins, including values given to the constructor. A key already
		// mapped to null also blocks a later value.
		if(!properties.containsKey(key)){
			properties.put(key, property);
		}
	}
}
