/*
 * Empty class with no fields or methods; it has only the default constructor.
 */
package com.veltadex.juvenile.model;

public class UnusedPlaceholderA {}
