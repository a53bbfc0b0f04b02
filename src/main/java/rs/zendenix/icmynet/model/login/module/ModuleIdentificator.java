/*
 * A persisted module row from the "module" table, read only through its id and tag, with no
 * setters.
 */
package rs.zendenix.icmynet.model.login.module;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "module")
public class ModuleIdentificator {

	@Id
	private Long id;

	private String tag;

	public Long getId() {
		return id;
	}

	public String getTag() {
		return tag;
	}
}
