package com.garsadex.sdk.base;

/**
 * Details of a sent SMS code; SangModule only passes it on.
 */
public class SFSmsMessage {
}
