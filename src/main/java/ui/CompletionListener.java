/*
 * Callback with one no-argument method for signalling completion.
 */
package ui;

public interface CompletionListener {
	void onComplete();
}
