/*
 * Pairs an integer rank with a label and orders items by ascending rank, so sorting a list puts
 * lower ranks first.
 */
package com.zenrivio.notifyassist.datastore.model;

public class RankedItem implements Comparable {
    int rank;
    String label;

    /**
     * Casts its argument, so comparing against an object that is not a RankedItem throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return compareRank((RankedItem)o);
    }


    public  RankedItem() {

    }

    public RankedItem(String label) {
        this.label = label;
    }

    public RankedItem(int rank, String label) {
        this.rank = rank;
        this.label = label;
    }

    public int getRank() {
        return rank;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the difference of the two ranks. For example, ranks 2 and 5 give -3, which places
     * this item first, and equal ranks give 0.
     */
    public int compareRank(RankedItem rankedItem){

        int rank1 = this.getRank();
        int rank2 = rankedItem.getRank();

        int result = rank1 - rank2;

        return result;
    }
}
