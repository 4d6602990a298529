/*
 * Empty class with no members beyond the implicit default constructor.
 */
package com.veltadex.juvenile.model;

public class UnusedPlaceholderB {}
