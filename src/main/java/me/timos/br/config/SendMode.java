/*
 * Three configuration choices of send mode: EMAIL, MANUAL, NONE.
 */
package me.timos.br.config;

public enum SendMode {
	EMAIL,
	MANUAL,
	NONE
}
