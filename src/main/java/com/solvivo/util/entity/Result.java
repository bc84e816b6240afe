/*
 * Public String fields; Result differs from result only by case.
 */
package com.solvivo.util.entity;

public class Result {
	public String result, message, Result;
}
