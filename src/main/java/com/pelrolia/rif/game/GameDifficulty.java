/*
 * Three difficulty levels, with ordinals running from easy to hard.
 */
package com.pelrolia.rif.game;

public enum GameDifficulty {
	easy,
	normal,
	hard;
}
