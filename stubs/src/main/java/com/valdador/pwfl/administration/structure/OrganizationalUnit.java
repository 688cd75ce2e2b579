/*
 * Stand-in of the host platform's organizational unit entity (table pm_organizationalunits).
 */
package com.valdador.pwfl.administration.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "pm_organizationalunits")
public class OrganizationalUnit {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "organizationalunitname")
    private String name;

    @Column(name = "organizationalunitsymbol")
    private String symbol;

    /** The parent unit, null at the top. */
    @ManyToOne
    @JoinColumn(name = "higherorganizationalunitid")
    private OrganizationalUnit higherOrganizationalUnit;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public OrganizationalUnit getHigherOrganizationalUnit() {
        return higherOrganizationalUnit;
    }
}
