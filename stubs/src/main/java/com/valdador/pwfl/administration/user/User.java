/*
 * Stand-in of the host platform's user entity (table usertable): login, names, active flag,
 * employee number, the user's positions and groups.
 */
package com.valdador.pwfl.administration.user;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.valdador.pwfl.administration.structure.Position;

@Entity
@Table(name = "usertable")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "objectid")
    private Long id;

    @Column(name = "userid")
    private String userName;

    @Column(name = "firstname")
    private String firstName;

    @Column(name = "lastname")
    private String lastName;

    @Column(name = "active")
    private boolean active;

    @Column(name = "number")
    private String number;

    /** Loaded with the user, so it can be read after the session is closed. */
    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    private Set<Position> positions = new HashSet<>();

    /** Group names; only a criteria path (fetched on demand). */
    @ElementCollection
    @CollectionTable(name = "pm_usergroups", joinColumns = @JoinColumn(name = "userid"))
    @Column(name = "groupname")
    private Set<String> groups = new HashSet<>();

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /** First and last name, separated by a space. */
    public String getFullName() {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Set<Position> getPositions() {
        return positions;
    }
}
