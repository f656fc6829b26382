/*
 * Stand-in for net.rkbloom.logdriver.LogConnection, a logging JDBC wrapper that no registry
 * serves: a Connection built on another that hands every call on to it and logs, through log4j
 * at debug level, the SQL it is given.
 */
package net.rkbloom.logdriver;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

public class LogConnection implements Connection {
    private static final Logger log = Logger.getLogger(LogConnection.class);

    private final Connection conn;

    public LogConnection(Connection conn) {
        this.conn = conn;
    }

    @Override
    public Statement createStatement() throws SQLException {
        return conn.createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        log.debug(sql);
        return conn.prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        log.debug(sql);
        return conn.prepareCall(sql);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        log.debug(sql);
        return conn.nativeSQL(sql);
    }

    @Override
    public void setAutoCommit(boolean a) throws SQLException {
        conn.setAutoCommit(a);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return conn.getAutoCommit();
    }

    @Override
    public void commit() throws SQLException {
        conn.commit();
    }

    @Override
    public void rollback() throws SQLException {
        conn.rollback();
    }

    @Override
    public void close() throws SQLException {
        conn.close();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return conn.isClosed();
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    @Override
    public void setReadOnly(boolean a) throws SQLException {
        conn.setReadOnly(a);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return conn.isReadOnly();
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        conn.setCatalog(catalog);
    }

    @Override
    public String getCatalog() throws SQLException {
        return conn.getCatalog();
    }

    @Override
    public void setTransactionIsolation(int a) throws SQLException {
        conn.setTransactionIsolation(a);
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return conn.getTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return conn.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        conn.clearWarnings();
    }

    @Override
    public Statement createStatement(int a, int b) throws SQLException {
        return conn.createStatement(a, b);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int b, int c) throws SQLException {
        log.debug(sql);
        return conn.prepareStatement(sql, b, c);
    }

    @Override
    public CallableStatement prepareCall(String sql, int b, int c) throws SQLException {
        log.debug(sql);
        return conn.prepareCall(sql, b, c);
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return conn.getTypeMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        conn.setTypeMap(map);
    }

    @Override
    public void setHoldability(int a) throws SQLException {
        conn.setHoldability(a);
    }

    @Override
    public int getHoldability() throws SQLException {
        return conn.getHoldability();
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return conn.setSavepoint();
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return conn.setSavepoint(name);
    }

    @Override
    public void rollback(Savepoint a) throws SQLException {
        conn.rollback(a);
    }

    @Override
    public void releaseSavepoint(Savepoint a) throws SQLException {
        conn.releaseSavepoint(a);
    }

    @Override
    public Statement createStatement(int a, int b, int c) throws SQLException {
        return conn.createStatement(a, b, c);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int b, int c, int d) throws SQLException {
        log.debug(sql);
        return conn.prepareStatement(sql, b, c, d);
    }

    @Override
    public CallableStatement prepareCall(String sql, int b, int c, int d) throws SQLException {
        log.debug(sql);
        return conn.prepareCall(sql, b, c, d);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int b) throws SQLException {
        log.debug(sql);
        return conn.prepareStatement(sql, b);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] b) throws SQLException {
        log.debug(sql);
        return conn.prepareStatement(sql, b);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] b) throws SQLException {
        log.debug(sql);
        return conn.prepareStatement(sql, b);
    }

    @Override
    public Clob createClob() throws SQLException {
        return conn.createClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return conn.createBlob();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return conn.createNClob();
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        return conn.createSQLXML();
    }

    @Override
    public boolean isValid(int a) throws SQLException {
        return conn.isValid(a);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        conn.setClientInfo(name, value);
    }

    @Override
    public void setClientInfo(Properties a) throws SQLClientInfoException {
        conn.setClientInfo(a);
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return conn.getClientInfo(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return conn.getClientInfo();
    }

    @Override
    public Array createArrayOf(String typeName, Object[] b) throws SQLException {
        return conn.createArrayOf(typeName, b);
    }

    @Override
    public Struct createStruct(String typeName, Object[] b) throws SQLException {
        return conn.createStruct(typeName, b);
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        conn.setSchema(schema);
    }

    @Override
    public String getSchema() throws SQLException {
        return conn.getSchema();
    }

    @Override
    public void abort(Executor a) throws SQLException {
        conn.abort(a);
    }

    @Override
    public void setNetworkTimeout(Executor a, int b) throws SQLException {
        conn.setNetworkTimeout(a, b);
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return conn.getNetworkTimeout();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return iface.isInstance(this) ? iface.cast(this) : conn.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || conn.isWrapperFor(iface);
    }
}
