package com.facebook.model;

/**
 * Stand-in for the Facebook SDK's GraphUser (the SDK cannot be had here): the signed-in user as
 * the Graph stand-in answers it.
 */
public interface GraphUser {
    String getName();
}
