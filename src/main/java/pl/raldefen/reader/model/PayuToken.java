/*
 * Carries a token and its expiry as text from two required XML elements.
 */
package pl.raldefen.reader.model;

import org.simpleframework.xml.Element;

public class PayuToken {

    @Element(name = "token")
    public String token;
    @Element(name = "expiresIn")
    public String expiresIn;

    public PayuToken() {
    }
}
