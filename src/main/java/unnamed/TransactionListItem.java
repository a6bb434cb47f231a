/*
 * A list entry that carries one RequestDetail, read back by TransactionViewHolder.bind.
 */
package unnamed;

public class TransactionListItem extends ListItem {

    private RequestDetail transaction;

    public TransactionListItem(RequestDetail transaction) {
        this.transaction = transaction;
    }

    public RequestDetail getTransaction() {
        return transaction;
    }

}
