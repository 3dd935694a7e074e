/*
 * A mutable flag, true at first, shared by reference: ValueletAdapter hands one to every
 * LoadImageJob2 it creates.
 */
package com.galreza.stumblr.util;

public class Symbiot {
  public boolean  alive=true;
}
