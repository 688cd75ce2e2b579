/*
 * Stand-in of the host platform's position entity (table pm_positions): a post in an
 * organizational unit, its holder, its superior post and its roles (pm_position_roles).
 */
package com.valdador.pwfl.administration.structure;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.valdador.pwfl.administration.user.User;

@Entity
@Table(name = "pm_positions")
public class Position {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "symbol")
    private String symbol;

    /** The holder (usertable.objectid), null when vacant. */
    @ManyToOne
    @JoinColumn(name = "userid")
    private User user;

    @ManyToOne
    @JoinColumn(name = "organizationalunitid")
    private OrganizationalUnit organizationalUnit;

    /** The superior position, or null. */
    @ManyToOne
    @JoinColumn(name = "higherpositionid")
    private Position higherPosition;

    @ManyToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "pm_position_roles", joinColumns = @JoinColumn(name = "position_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public Position getHigherPosition() {
        return higherPosition;
    }

    public OrganizationalUnit getOrganizationalUnit() {
        return organizationalUnit;
    }

    public User getUser() {
        return user;
    }

    public Set<Role> getRoles() {
        return roles;
    }
}
