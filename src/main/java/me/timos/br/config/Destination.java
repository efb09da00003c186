/*
 * Two configuration choices of destination: FILE or BUFFER.
 */
package me.timos.br.config;

public enum Destination {
	FILE,
	BUFFER
}
