/*
 * Operations on a transaction log: committing ITransaction records and reading back the last one,
 * all of them, or the one matching an MD5Value checksum. Callers can also read the log's checksum,
 * record count and data size. Further operations clear it, truncate it to a length, dump it, and
 * roll back the transactions after a given checksum through a TransactionLog.IRollbackHandler.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public interface ITransactionLog {

    void clear() throws IOException;

    void commitTransaction(ITransaction transaction) throws IOException;

    void dumpTL(String checksumMapDumpFile);

    void dumpTL(Logger log, OutputStream out) throws IOException;

    void dumpTL(long limit);

    MD5Value getChecksum() throws IOException;

    ITransaction getLastTransaction() throws IOException;

    long getNumRecords();

    ArrayList<Transaction> getTransactions() throws IOException;
    
    long getDataSize();

    void truncate(long length) throws IOException;

    ITransaction getMatchingTransaction(MD5Value checksum) throws IOException;

    void rollbackTransactionsAfterTxChecksum(MD5Value lastFMFChecksum, TransactionLog.IRollbackHandler handler,
        int blocksPerFNF) throws Exception;

}
