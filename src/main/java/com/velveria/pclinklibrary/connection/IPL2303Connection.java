package com.velveria.pclinklibrary.connection;

/**
 * A wired meter connection that is opened and closed explicitly.
 */
public interface IPL2303Connection {
	/**
	 * Call this before any command; disconnect closes the link again.
	 */
	void connect();

	void disconnect();
}
