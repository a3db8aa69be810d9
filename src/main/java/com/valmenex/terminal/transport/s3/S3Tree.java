/*
 * Holds the root S3Node of a key tree and adds object keys to it by splitting them on '/'.
 */
package com.valmenex.terminal.transport.s3;

import com.amazonaws.services.s3.model.S3ObjectSummary;

public class S3Tree {
	private S3Node root = null;
	
	public S3Tree() {
		// An empty name and path give top-level children paths like "/docs" and let findNode("")
		// return the root.
		root = new S3Node("", "");
	}
	
	public S3Node getRoot() {
		return root;
	}
	
	public void addEntry(String key, S3ObjectSummary summary) {
		String[] split = key.split("/");
		root.insertPath(root.getPath(), split, summary);
	}

	public boolean isEmpty2() {
		return root.getChildren().isEmpty();
	}
}
