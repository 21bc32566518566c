package pl.raldefen.reader.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the login endpoints, e.g.
 * <pre>
 * &lt;login&gt;
 *     &lt;status&gt;OK&lt;/status&gt;
 *     &lt;id&gt;1234&lt;/id&gt;
 *     &lt;login&gt;jan@example.com&lt;/login&gt;
 *     &lt;email&gt;jan@example.com&lt;/email&gt;
 * &lt;/login&gt;
 * </pre>
 * Status "OK" means logged in, and id is then the user's id. Any other status is a refusal whose
 * text is in content. Unknown elements are ignored.
 */
@Root(name = "login", strict = false)
public class Login {

    @Element(name = "status")
    private String status;

    @Element(name = "content", required = false)
    private String content;

    @Element(name = "id", required = false)
    private Long id;

    @Element(name = "login", required = false)
    private String login;

    @Element(name = "email", required = false)
    private String email;

    public Login() {
    }

    /**
     * A login made without the server, from the stored account.
     */
    public Login(String status, Long id, String login, String email) {
        this.status = status;
        this.id = id;
        this.login = login;
        this.email = email;
    }

    public String getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public Long getId() {
        return id;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }
}
