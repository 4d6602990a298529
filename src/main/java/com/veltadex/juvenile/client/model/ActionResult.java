package com.veltadex.juvenile.client.model;

/**
 * Reply to a POST action. Callers only wait for it to arrive and read no keys from it.
 */
public class ActionResult {
}
