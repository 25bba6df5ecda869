// Stand-in for the platform's class: opens a transaction on the in-memory store, or joins the open one.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return TXHandle.open();
    }
}
