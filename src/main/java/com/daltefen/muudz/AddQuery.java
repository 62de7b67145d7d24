/*
 * ADD command message: read parses the inherited fields and then an int into Diff, and write emits
 * the inherited fields and then FP as hex.
 */
package com.daltefen.muudz;

class AddQuery extends QueryQuery {

    protected static final String TAG = "AddQuery";
    public Integer Diff;

    AddQuery() {
        Cmd = ADD;
    }

    @Override
    protected AddQuery read() {
        super.read();
        Diff = readInt(); // <int> diff
        return this;
    }

    @Override
    protected AddQuery write() {
        super.write();
        writeHex(FP); // <hex>
        return this;
    }
}
