/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.zenrivio.sc.fragments;

class EmptyMarker {

}
