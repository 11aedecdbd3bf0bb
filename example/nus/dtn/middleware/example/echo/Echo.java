package nus.dtn.middleware.example.echo;

/**
 * The example component's interface: its binder answers each call with the string it was sent.
 */
public interface Echo {

	/**
	 * Answers with the message unchanged.
	 */
	String echo(String message);
}
