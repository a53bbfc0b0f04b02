package rs.zendenix.icmynet.model.login;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user that alarm mails go to.
 */
@Entity
@Table(name = "users")
public class User {

	@Id
	private Long id;

	private String name;

	private String email;

	/**
	 * Alarm mails go to this address; id and name are mapped but not exposed here.
	 */
	public String getEmail() {
		return email;
	}
}
