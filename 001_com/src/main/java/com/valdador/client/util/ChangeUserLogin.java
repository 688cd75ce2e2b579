/*
 * Hook run when a user is created; it upper-cases the stored login of each new user in the user
 * table. beforeUserCreation does nothing. userCreated starts a background thread that waits five
 * seconds, looks up the data source through JNDI and runs one parameterised update keyed on the
 * user name. Failures inside the thread are only logged and never reach the code that created the
 * user.
 */
package com.valdador.client.util;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserCreationHookAdapter;
import com.valdador.pwfl.hook.annotation.Hook;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

@Hook
public class ChangeUserLogin extends UserCreationHookAdapter{
	
	public static Logger log = Logger.getLogger(ChangeUserLogin.class);
	
	@Override
	public void beforeUserCreation(User user) {
		
	}

	@Override
	public void userCreated(User user) {
		try{
			final User tmp_user = user;
			// Login is upper-cased in a background thread after the user has been stored
			Thread t = new Thread("change user task") {
				@Override
				public void run() {
					Connection conn = null;
					PreparedStatement stat = null;
					try {
						// The pause makes the update run after userCreated has returned. If the
						// row cannot be seen yet, the update simply matches nothing and no error
						// is raised.
						Thread.sleep(5000);
						InitialContext initialContext = new InitialContext();
						DataSource dataSource = (DataSource) initialContext
								.lookup("java:comp/env/PlusWorkflowResource");

						conn = dataSource.getConnection();

						// Example: a row stored as abc becomes ABC, and a login that is already
						// upper case is rewritten unchanged.
						String sQuery = "update usertable set userid= upper(userid) where userid = ?";
						stat = conn.prepareStatement(sQuery);
						stat.setString(1, tmp_user.getUserName());
						log.debug(sQuery);
						stat.executeUpdate();
						log.debug("Query executed");

					} catch (Exception e) {
						log.error(e.getMessage(),e);
					} finally {
						// The statement is closed before the connection, each in its own try, so a
						// failure closing one still lets the other close.
						try {
							if (stat != null) {
								stat.close();
							}
						} catch (Exception e) {
							log.error(e.getMessage(),e);
						}
						try {
							if (conn != null) {
								conn.close();
							}
						} catch (Exception e) {
							log.error(e.getMessage(),e);
						}
					}
				}
			};
			t.start();
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
	}
	

}
