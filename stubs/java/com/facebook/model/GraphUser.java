// Stand-in for the Facebook SDK 3 Graph user: the fields the project and the engine read.
package com.facebook.model;

public interface GraphUser {
	String getId();
	String getName();
}
