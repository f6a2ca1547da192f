/*
 * Each request gets not-found, or found then closed.
 */
package io.presage.utils;

// Stand-in for the Presage ad network's answer to an ad request.
public interface IADHandler
{
	void onAdNotFound();

	void onAdFound();

	void onAdClosed();
}
