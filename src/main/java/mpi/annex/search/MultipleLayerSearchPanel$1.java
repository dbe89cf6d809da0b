/*
 * Declares an empty package-private class with no fields, constructors or methods of its own.
 */
package mpi.annex.search;

class MultipleLayerSearchPanel$1 {}
