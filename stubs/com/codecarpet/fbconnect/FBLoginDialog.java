package com.codecarpet.fbconnect;

/*
 * Stand-in for the FBConnect class of this name: the game only declares fields of this type.
 */

public class FBLoginDialog{
}
