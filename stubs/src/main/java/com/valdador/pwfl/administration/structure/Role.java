/*
 * Stand-in of the host platform's role entity (table pm_roles): a participant of a process
 * definition (roleid = the participant id), given to positions. Equal by database id.
 */
package com.valdador.pwfl.administration.structure;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "pm_roles")
public class Role {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "roleid")
    private String roleId;

    @Column(name = "packageid")
    private String packageId;

    @Column(name = "processdefinitionid")
    private String processDefinitionId;

    @Column(name = "name")
    private String name;

    public Long getId() {
        return id;
    }

    public String getRoleId() {
        return roleId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && id != null && id.equals(((Role) o).getId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
