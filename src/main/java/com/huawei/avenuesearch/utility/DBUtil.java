/*
 * Wraps JDBC access behind a pool of connections built from one URL and credential pair, with
 * helpers for queries, single statements, transactional batches, generated insert/update SQL and
 * dialect-specific upserts. Each public operation borrows a connection from the pool and releases
 * it through try-with-resources, except query, find and getConnection, which hand an open handle
 * to the caller to close. Batch, updateMany and upsertMany run every row on one connection with
 * auto-commit off, committing once or rolling back on the first SQLException. Rows come back as
 * maps keyed by lower-cased column labels, which the typed query overloads pass to
 * ReflectBeanUtils.
 */
package com.huawei.avenuesearch.utility;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DBUtil implements AutoCloseable {
    /**
     * Pool of connections whose factory opens, validates and closes JDBC connections for the URL
     * given to the constructor.
     */
    private SimplePool<Connection> pool;
    /**
     * Set from the URL in the constructor and read only by the upsert methods to choose SQL
     * syntax; it stays null when the URL matches none of the four substrings.
     */
    private String dbType;

    public DBUtil(String url, String user, String password) {
        // The checks are independent, not else-if, so a URL containing several of these substrings
        // keeps the dbType of the last match, checked in the order oracle, sqlserver, mysql,
        // postgresql.
        if(url.contains("oracle")) {
            try {
                // A missing driver class is only printed, so construction still succeeds and any
                // failure shows up later when the pool tries to open a connection.
                Class.forName("oracle.jdbc.driver.OracleDriver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            dbType = "oracle";
        }
        if(url.contains("sqlserver")) {
            try {
                Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            dbType = "sqlserver";
        }
        if(url.contains("mysql")) {
            try {
                Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            dbType = "mysql";
        }
        if(url.contains("postgresql")) {
            try {
                Class.forName("org.postgresql.Driver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            dbType = "postgresql";
        }
        pool = new SimplePool<>(new SimplePool.PoolFactory<Connection>() {
            @Override
            public Connection create() {
                try {
                    // A failed connect is printed and yields null; isValid below treats null as
                    // invalid.
                    return DriverManager.getConnection(url, user, password);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public boolean isValid(Connection connection) {
                try {
                    // A connection counts as valid only if it exists and reports itself open; an
                    // exception while asking is treated as invalid.
                    return connection != null && !connection.isClosed();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            public void close(Connection connection) {
                if(connection != null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Registers a callback with ShutdownHookThread that closes this instance's pool, so pooled
        // connections are closed without the caller having to call close.
        ShutdownHookThread.register(() -> {
            try {
                DBUtil.this.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Holds the open statement, result set and pooled connection handle of one query; the caller
     * must close it, since the connection stays borrowed until then.
     */
    public static class SqlResult implements AutoCloseable {
        SimplePool.PoolObj<Connection> poolObj;
        Statement statement;
        ResultSet resultSet;

        public ResultSet getResultSet() {
            return resultSet;
        }

        @Override
        public void close() throws SQLException {
            // Each resource is closed even if an earlier one fails; if both result set and
            // statement fail, the statement's exception is the one rethrown, after the pool handle
            // has been closed.
            SQLException exception = null;
            if(resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    exception = e;
                }
            }
            if(statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    exception = e;
                }
            }
            if(poolObj != null) {
                poolObj.close();
            }
            if(exception != null)
                throw exception;
        }
    }

    /**
     * Same as query; the returned SqlResult must be closed by the caller.
     */
    public SqlResult find(String sql, Object... params) throws SQLException {
        return query(sql, params);
    }

    public SqlResult query(String sql, Object... params) throws SQLException {
        SqlResult sqlResult = new SqlResult();
        // The handle is stored in the result before anything can fail, so the close in the catch
        // block also releases it.
        SimplePool.PoolObj<Connection> poolObj = pool.request();
        sqlResult.poolObj = poolObj;
        try {
            PreparedStatement smt = poolObj.get().prepareStatement(sql);
            sqlResult.statement = smt;
            for (int i = 0; i < params.length; i++) {
                smt.setObject(i + 1, params[i]);
            }
            ResultSet rs = smt.executeQuery();
            sqlResult.resultSet = rs;
            return sqlResult;
        } catch (SQLException e) {
            // Closes the statement and hands the connection back before rethrowing.
            sqlResult.close();
            throw e;
        }
    }

    /**
     * Runs one statement on a borrowed connection in its default auto-commit mode and releases the
     * connection afterwards.
     */
    public void execute(String sql, Object... params) throws SQLException {
        try(SimplePool.PoolObj<Connection> poolObj = pool.request()) {
            doExecute(poolObj.get(), sql, params);
        }
    }

    public void batchExecute(List<String> sqlList) throws SQLException {
        try(SimplePool.PoolObj<Connection> poolObj = pool.request()) {
            Connection conn = poolObj.get();
            // Every statement in the list commits together or is rolled back together. Auto-commit
            // is switched back on before the connection returns to the pool.
            conn.setAutoCommit(false);
            try (Statement statement = conn.createStatement()){
                for(String sql : sqlList) {
                    statement.execute(sql);
                }
                conn.commit();
            } catch(SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Runs the same prepared statement once per parameter row, not through JDBC batching, all
     * inside one transaction; an empty iterator commits nothing.
     */
    public void batchExecute(String sql, Iterator<List<Object>> paramIter) throws SQLException {
        try(SimplePool.PoolObj<Connection> poolObj = pool.request()) {
            Connection conn = poolObj.get();
            conn.setAutoCommit(false);
            try (PreparedStatement statement = conn.prepareStatement(sql)){
                while(paramIter.hasNext()) {
                    List<Object> params = paramIter.next();
                    for(int i = 0; i < params.size(); i++) {
                        statement.setObject(i + 1, params.get(i));
                    }
                    statement.execute();
                    // Clearing matters when rows differ in length: a shorter row would otherwise
                    // reuse the previous row's values for its unset placeholders.
                    statement.clearParameters();
                }
                conn.commit();
            } catch(SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Keys and values come from one pass over the entry set, so column order and parameter order
     * match; for {name:"a", age:3} this runs "insert into t (name,age) values (?,?)" with ["a",
     * 3].
     */
    public void insertOne(String table, Map<String, Object> fields) throws SQLException {
        List<String> keys = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for(Map.Entry<String, Object> entry : fields.entrySet()) {
            keys.add(entry.getKey());
            params.add(entry.getValue());
        }
        String sql = generateInsertSql(table, keys);
        execute(sql, params.toArray());
    }

    /**
     * 用一个SQL插入多条记录
     */
    public void insertMany(String table, List<String> fields, Iterator<List<Object>> values) throws SQLException {
        // Every element of values must list its values in the same order as fields.
        batchExecute(generateInsertSql(table, fields), values);
    }

    /**
     * Emits one "?" per field, so for [id,name] the SQL is "insert into t (id,name) values (?,?)";
     * column names are inserted as given.
     */
    private static String generateInsertSql(String table, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(table)
                .append(" (").append(StringUtils.join(fields, ','))
                .append(") values (")
                .append(StringUtils.join(fields.stream().map(field -> "?").collect(Collectors.toList()), ','))
                .append(")");
        return sb.toString();
    }

    /**
     * 更新单条数据时idField一定要在fields中
     */
    public void updateOne(String table, String idField, Map<String, Object> fields) throws SQLException {
        List<String> keys = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for(Map.Entry<String, Object> entry : fields.entrySet()) {
            keys.add(entry.getKey());
            params.add(entry.getValue());
        }
        // If idField is not a key, indexOf returns -1 and params.get throws
        // IndexOutOfBoundsException before any SQL runs.
        int idPos = keys.indexOf(idField);
        // The id value is appended once more for the where clause, so {id:7, name:"x"} with
        // idField "id" runs "update t set id=?,name=? where id=?" with [7, "x", 7].
        params.add(params.get(idPos));
        String sql = generateUpdateSql(table, idField, keys);
        execute(sql, params.toArray());
    }

    /**
     * The set clause includes idField itself, so the id column is assigned its own value; only the
     * final placeholder belongs to the where clause.
     */
    private static String generateUpdateSql(String table, String idField, List<String> fields) {
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(table).append(" set ");
        boolean first = true;
        for(int i = 0; i < fields.size(); i++) {
            if(!first) sb.append(",");
            String field = fields.get(i);
            sb.append(field).append("=?");
            first = false;
        }
        sb.append(" where ").append(idField).append("=?");
        return sb.toString();
    }

    public void updateMany(String table, String idField, List<String> fields, Iterator<List<Object>> values) throws SQLException {
        // Each row must hold exactly one value per field in fields order, because idPos indexes
        // the row and the where placeholder is numbered from the row's size.
        int idPos = fields.indexOf(idField);
        String sql = generateUpdateSql(table, idField, fields);
        try(SimplePool.PoolObj<Connection> poolObj = pool.request()) {
            Connection conn = poolObj.get();
            conn.setAutoCommit(false);
            try (PreparedStatement statement = conn.prepareStatement(sql)){
                while(values.hasNext()) {
                    List<Object> params = values.next();
                    for(int i = 0; i < params.size(); i++) {
                        statement.setObject(i + 1, params.get(i));
                    }
                    // For fields [id,name] and row [7,"x"], parameters 1 and 2 fill the set clause
                    // and parameter 3 receives 7 for the where clause.
                    statement.setObject(params.size() + 1, params.get(idPos));
                    statement.execute();
                    statement.clearParameters();
                }
                conn.commit();
            } catch(SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * For [id,name,age] this yields "merge into t using dual on (id=?) when not matched then
     * insert (id,name,age) values (?,?,?) when matched then update set name=?,age=?", which takes
     * 1 + n + (n - 1) parameters, here 6.
     */
    private static String generateOracleUpsertSql(String table, String idField, List<String> fields) {
        List<String> updateFields = new ArrayList<>(fields);
        // List.remove(Object) drops only the first element equal to idField, leaving the other
        // fields in their original order for the update clause.
        updateFields.remove(idField);
        StringBuilder sb = new StringBuilder();
        sb.append("merge into ").append(table).append(" using dual on (")
                .append(idField).append("=?) ")
                .append("when not matched then insert (")
                .append(StringUtils.join(fields, ',')).append(")")
                .append(" values (")
                .append(StringUtils.join(fields.stream().map(str -> "?").collect(Collectors.toList()), ',')).append(")")
                .append(" when matched then update set ")
                .append(StringUtils.join(updateFields.stream().map(field -> field + "=?").collect(Collectors.toList()), ','));
        return sb.toString();
    }

    /**
     * For [id,name,age] this yields "insert into t (id,name,age)  values (?,?,?) on duplicate key
     * update name=?,age=?", which takes n + (n - 1) parameters, here 5.
     */
    private static String generateMysqlUpsertSql(String table, String idField, List<String> fields) {
        List<String> updateFields = new ArrayList<>(fields);
        updateFields.remove(idField);
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(table).append(" (")
                .append(StringUtils.join(fields, ',')).append(") ")
                .append(" values (")
                .append(StringUtils.join(fields.stream().map(str -> "?").collect(Collectors.toList()), ',')).append(") ")
                .append("on duplicate key update ")
                .append(StringUtils.join(updateFields.stream().map(field -> field + "=?").collect(Collectors.toList()), ','));
        return sb.toString();
    }

    public void upsertOne(String table, String idField, Map<String, Object> fields) throws SQLException {
        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<Object> updateValues = new ArrayList<>();
        for(Map.Entry<String, Object> entry : fields.entrySet()) {
            keys.add(entry.getKey());
            values.add(entry.getValue());
            // updateValues skips the id entry in the same iteration order as keys, so it lines up
            // with the update clause that the generators build by removing idField.
            if(!entry.getKey().equals(idField)) {
                updateValues.add(entry.getValue());
            }
        }
        int idPos = keys.indexOf(idField);
        switch (dbType) {
            case "oracle":
                String sql = generateOracleUpsertSql(table, idField, keys);
                List<Object> params = new ArrayList<>();
                // Oracle needs the id first for the "on" clause, then all values for the insert
                // branch, then the non-id values for the update branch: {id:7,name:"x"} gives [7,
                // 7, "x", "x"].
                params.add(values.get(idPos));
                params.addAll(values);
                params.addAll(updateValues);
                execute(sql, params.toArray());
                break;
            case "mysql":
                sql = generateMysqlUpsertSql(table, idField, keys);
                params = new ArrayList<>();
                // MySQL binds all values for the insert, then the non-id values for the update:
                // {id:7,name:"x"} gives [7, "x", "x"].
                params.addAll(values);
                params.addAll(updateValues);
                execute(sql, params.toArray());
                break;
            default:
                throw new SQLException("Not Implemented!");
        }
    }

    public void upsertMany(String table, String idField, List<String> fields, Iterator<List<Object>> values) throws SQLException {
        int idPos = fields.indexOf(idField);
        String sql;
        // The dialect is checked before a connection is borrowed, so an unsupported database fails
        // without touching the pool.
        switch (dbType) {
            case "oracle":
                sql = generateOracleUpsertSql(table, idField, fields);
                break;
            case "mysql":
                sql = generateMysqlUpsertSql(table, idField, fields);
                break;
            default:
                throw new SQLException("Not Implemented!");
        }
        try(SimplePool.PoolObj<Connection> poolObj = pool.request()) {
            Connection conn = poolObj.get();
            conn.setAutoCommit(false);
            try (PreparedStatement statement = conn.prepareStatement(sql)){
                while(values.hasNext()) {
                    List<Object> params = values.next();
                    switch (dbType) {
                        case "oracle":
                            // id for the match clause, then insert values, then update values
                            List<Object> list = new ArrayList<>();
                            list.add(params.get(idPos));
                            list.addAll(params);
                            for(int i = 0; i < params.size(); i++) {
                                if(i != idPos)
                                    list.add(params.get(i));
                            }
                            for(int i = 0; i < list.size(); i++) {
                                statement.setObject(i + 1, list.get(i));
                            }
                            break;
                        case "mysql":
                            // Same layout as the Oracle branch minus the leading id: row [7,"x"]
                            // with idPos 0 binds [7, "x", "x"].
                            list = new ArrayList<>(params);
                            for(int i = 0; i < params.size(); i++) {
                                if(i != idPos)
                                    list.add(params.get(i));
                            }
                            for(int i = 0; i < list.size(); i++) {
                                statement.setObject(i + 1, list.get(i));
                            }
                            break;
                        default:
                            throw new SQLException("Not Implemented!");
                    }
                    statement.execute();
                    statement.clearParameters();
                }
                conn.commit();
            } catch(SQLException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * Maps the first row with ReflectBeanUtils.mapToObject, so field matching follows that class's
     * rules against the lower-cased column labels.
     */
    public <T> T queryOne(Class<T> clz, String sql, Object... params) throws SQLException {
        return ReflectBeanUtils.mapToObject(queryOne(sql, params), clz);
    }

    /**
     * Reads only the first row and returns null when there is none; remaining rows are discarded
     * when the SqlResult closes.
     */
    public Map<String, Object> queryOne(String sql, Object... params) throws SQLException {
        try(SqlResult sqlResult = query(sql, params)) {
            ResultSet rs = sqlResult.getResultSet();
            if(rs == null || !rs.next())
                return null;
            return result2Map(rs);
        }
    }

    public int queryCount(String sql, Object... params) throws SQLException {
        // Looks up the key "count(*)", so the query must yield a column labelled count(*) in any
        // case, since result2Map lower-cases labels; otherwise the value is null and parsing the
        // string "null" throws NumberFormatException.
        return Integer.parseInt(String.valueOf(queryOne(sql, params).get("count(*)")));
    }

    public <T> List<T> queryList(Class<T> clz, String sql, Object... params) throws SQLException {
        List<T> results = new ArrayList<>();
        for(Map<String, Object> map : queryList(sql, params)) {
            results.add(ReflectBeanUtils.mapToObject(map, clz));
        }
        return results;
    }

    /**
     * Reads every row into memory before the connection is released, so the list stays usable
     * after the SqlResult is closed.
     */
    public List<Map<String, Object>> queryList(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> results = new ArrayList<>();
        try(SqlResult sqlResult = query(sql, params)) {
            ResultSet rs = sqlResult.getResultSet();
            if(rs == null)
                return results;
            while(rs.next()) {
                results.add(result2Map(rs));
            }
        }
        return results;
    }

    /**
     * The caller owns the returned handle and must close it, or the connection stays borrowed.
     */
    public SimplePool.PoolObj<Connection> getConnection() throws SQLException {
        return pool.request();
    }

    @Override
    public void close() throws Exception {
        pool.close();
    }

    /**
     * Keys keep column order through LinkedHashMap; two columns with the same label collapse into
     * one key holding the later column's value.
     */
    public static Map<String, Object> result2Map(ResultSet rs) throws SQLException {
        Map<String, Object> map = new LinkedHashMap<>();
        ResultSetMetaData metaData = rs.getMetaData();
        for(int i = 0; i < metaData.getColumnCount(); i++) {
            Object value = rs.getObject(i + 1);
            if(value instanceof Clob) {
                Clob clob = (Clob) value;
                // A Clob is read whole into a String so the value stays usable after the result
                // set and connection are closed; the length is cast to int for getSubString.
                value = clob.getSubString(1L, (int) clob.length());
            }
            // Locale.ROOT keeps lower-casing independent of the default locale, so a label such as
            // "ID" always becomes "id".
            map.put(metaData.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), value);
        }
        return map;
    }

    /**
     * Executes on a caller-supplied connection and closes only its own statement; committing and
     * closing the connection stay with the caller.
     */
    public static void doExecute(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement smt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                smt.setObject(i + 1, params[i]);
            }
            smt.execute();
        }
    }

}
