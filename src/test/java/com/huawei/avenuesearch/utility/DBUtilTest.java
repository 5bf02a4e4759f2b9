/*
 * Tests DBUtil's writes, reads, updates, upserts, batch rollback and connection handling against a
 * live MySQL-protocol database. Two H2 in-memory databases cover the Oracle and PostgreSQL cases.
 * Each test starts from a freshly dropped and recreated t_user table through its own DBUtil, which
 * is closed afterwards. row builds column maps to compare with the map results of queryOne and
 * queryList, and scores come back as Long because the column is bigint.
 */
package com.huawei.avenuesearch.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the MariaDB server that .ci/run starts, through DBUtil's mysql branch.
 */
class DBUtilTest {
    static final String URL = "jdbc:mysql://127.0.0.1:3306/avenuesearch_test";
    static final String USER = "avenuesearch";
    static final String PASSWORD = "avenuesearch";

    /**
     * Created anew for each test in createTable and closed in close.
     */
    DBUtil db;

    public static class User {
        int id;
        String name;
        int score;
    }

    @BeforeEach
    void createTable() throws SQLException {
        db = new DBUtil(URL, USER, PASSWORD);
        // Dropping first makes each test start from an empty table, even if an earlier run left
        // rows behind.
        db.execute("drop table if exists t_user");
        db.execute("create table t_user (id int primary key, name varchar(50), score bigint)");
    }

    @AfterEach
    void close() throws Exception {
        db.close();
    }

    static Map<String, Object> row(Object id, Object name, Object score) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        map.put("score", score);
        return map;
    }

    List<Map<String, Object>> readBack() throws Exception {
        // A separate DBUtil that is closed at once, so only rows committed by the tested
        // connection are seen.
        try (DBUtil other = new DBUtil(URL, USER, PASSWORD)) {
            return other.queryList("select id, name, score from t_user order by id");
        }
    }

    @Test
    void writesAreCommittedAndSeenByAnotherConnection() throws Exception {
        // Each write helper adds rows in turn: execute with parameters, insertMany from an
        // iterator of value lists in field order, insertOne from a column map, and both
        // batchExecute forms.
        db.execute("insert into t_user (id, name, score) values (?, ?, ?)", 1, "a", 10);
        db.insertMany("t_user", Arrays.asList("id", "name", "score"),
                Arrays.asList(Arrays.<Object>asList(2, "b", 20), Arrays.<Object>asList(3, "c", 30)).iterator());
        db.insertOne("t_user", row(4, "d", 40));
        db.batchExecute(Arrays.asList("insert into t_user values (5, 'e', 50)", "insert into t_user values (6, 'f', 60)"));
        db.batchExecute("insert into t_user values (?, ?, ?)", Arrays.asList(Arrays.<Object>asList(7, "g", 70)).iterator());
        // Closing the writer before reading back shows that the writes were committed, not left in
        // an open transaction.
        db.close();

        List<Map<String, Object>> rows = readBack();
        assertEquals(7, rows.size());
        // Index 3 is id 4 under order by id, and score 40 comes back as a Long from the bigint
        // column.
        assertEquals(row(4, "d", 40L), rows.get(3));
        assertEquals("g", rows.get(6).get("name"));
    }

    @Test
    void reads() throws Exception {
        db.insertMany("t_user", Arrays.asList("id", "name", "score"),
                Arrays.asList(Arrays.<Object>asList(1, "a", 10), Arrays.<Object>asList(2, "b", 20)).iterator());

        try (DBUtil.SqlResult result = db.query("select name from t_user where id = ?", 2)) {
            ResultSet rs = result.getResultSet();
            assertTrue(rs.next());
            assertEquals("b", rs.getString(1));
        }
        // find with no matching row still gives a result whose result set is empty.
        try (DBUtil.SqlResult result = db.find("select name from t_user where id = ?", 3)) {
            assertTrue(!result.getResultSet().next());
        }
        assertEquals(row(1, "a", 10L), db.queryOne("select * from t_user where id = ?", 1));
        // The column labels ID and Name differ in case from the User fields yet fill id and name,
        // and the bigint score fills an int field.
        User user = db.queryOne(User.class, "select ID, Name, score from t_user where id = ?", 2);
        assertEquals(2, user.id);
        assertEquals("b", user.name);
        assertEquals(20, user.score);
        // A query with no row gives null in both the map form and the bean form.
        assertNull(db.queryOne("select * from t_user where id = ?", 9));
        assertNull(db.queryOne(User.class, "select * from t_user where id = ?", 9));

        assertEquals(2, db.queryList("select * from t_user").size());
        List<User> users = db.queryList(User.class, "select * from t_user order by id desc");
        assertEquals("a", users.get(1).name);
        assertEquals(2, db.queryCount("select count(*) from t_user"));
    }

    @Test
    void updates() throws Exception {
        db.insertMany("t_user", Arrays.asList("id", "name", "score"),
                Arrays.asList(Arrays.<Object>asList(1, "a", 10), Arrays.<Object>asList(2, "b", 20)).iterator());
        // updateOne keys on id, so the row with id 1 takes every other column from the map.
        db.updateOne("t_user", "id", row(1, "x", 11));
        // updateMany takes values in the order of the given field list, here name then id, so the
        // key need not come first; score 20 is left as it was.
        db.updateMany("t_user", "id", Arrays.asList("name", "id"), Arrays.asList(Arrays.<Object>asList("y", 2)).iterator());
        db.insertOne("t_user", row(3, "c", 30));

        List<Map<String, Object>> rows = readBack();
        assertEquals(row(1, "x", 11L), rows.get(0));
        assertEquals(row(2, "y", 20L), rows.get(1));
        assertEquals(3, rows.size());
    }

    @Test
    void upsertsInsertThenUpdate() throws Exception {
        db.upsertOne("t_user", "id", row(1, "a", 10));
        // The second upsert on id 1 replaces name and score instead of failing on the duplicate
        // key.
        db.upsertOne("t_user", "id", row(1, "b", 11));
        List<String> fields = Arrays.asList("id", "name", "score");
        db.upsertMany("t_user", "id", fields, Arrays.asList(Arrays.<Object>asList(2, "c", 20)).iterator());
        // One batch mixes a row that exists, id 2, with one that does not, id 3.
        db.upsertMany("t_user", "id", fields,
                Arrays.asList(Arrays.<Object>asList(2, "d", 21), Arrays.<Object>asList(3, "e", 30)).iterator());
        db.insertOne("t_user", row(4, "f", 40));

        List<Map<String, Object>> rows = readBack();
        assertEquals(Arrays.asList(row(1, "b", 11L), row(2, "d", 21L), row(3, "e", 30L), row(4, "f", 40L)), rows);
    }

    @Test
    void failingBatchIsRolledBackWhole() throws Exception {
        db.insertOne("t_user", row(1, "a", 10));
        // The second statement hits the duplicate key 1, and the first statement's id 2 is
        // expected not to persist.
        assertThrows(SQLException.class, () -> db.batchExecute(Arrays.asList(
                "insert into t_user values (2, 'b', 20)", "insert into t_user values (1, 'dup', 0)")));
        // The prepared form behaves the same way: id 3 is rolled back together with the failing
        // duplicate.
        assertThrows(SQLException.class, () -> db.batchExecute("insert into t_user values (?, ?, ?)",
                Arrays.asList(Arrays.<Object>asList(3, "c", 30), Arrays.<Object>asList(1, "dup", 0)).iterator()));
        // A later insert succeeds, so the failed batches left the connection usable.
        db.insertOne("t_user", row(4, "d", 40));

        List<Map<String, Object>> rows = readBack();
        assertEquals(Arrays.asList(row(1, "a", 10L), row(4, "d", 40L)), rows);
    }

    @Test
    void failingQueryHandsItsConnectionBack() throws Exception {
        String sessions = "select count(*) from information_schema.processlist where user = ?";
        // Counts this user's server sessions before and after a failing query; an equal count
        // shows that no extra session was left open.
        int before = db.queryCount(sessions, USER);
        assertThrows(SQLException.class, () -> db.query("select * from no_such_table"));
        assertEquals(before, db.queryCount(sessions, USER));
    }

    @Test
    void closedPooledConnectionIsReplaced() throws Exception {
        try (SimplePool.PoolObj<Connection> connection = db.getConnection()) {
            // The raw JDBC connection is closed while it is pooled. The next query must still
            // work, so the pool has to discard the closed connection and create another.
            connection.get().close();
        }
        assertEquals(0, db.queryCount("select count(*) from t_user"));
    }

    /**
     * Oracle cannot run here: H2 in Oracle mode takes the generated MERGE ... USING dual.
     */
    @Test
    void oracleUpsertOnH2() throws Exception {
        // The try closes this DBUtil, and an H2 in-memory database lasts only while it has open
        // connections.
        try (DBUtil oracle = new DBUtil("jdbc:h2:mem:oracle;MODE=Oracle", "sa", "")) {
            oracle.execute("create table t_user (id int primary key, name varchar(50), score bigint)");
            oracle.upsertOne("t_user", "id", row(1, "a", 10));
            oracle.upsertOne("t_user", "id", row(1, "b", 11));
            // This batch updates id 1 a third time and inserts id 2.
            oracle.upsertMany("t_user", "id", Arrays.asList("id", "name", "score"),
                    Arrays.asList(Arrays.<Object>asList(1, "c", 12), Arrays.<Object>asList(2, "d", 20)).iterator());
            List<User> users = oracle.queryList(User.class, "select * from t_user order by id");
            assertEquals(2, users.size());
            assertEquals("c", users.get(0).name);
            assertEquals(12, users.get(0).score);
            assertEquals("d", users.get(1).name);
        }
    }

    @Test
    void upsertOnPostgresqlIsNotImplemented() throws Exception {
        // No table is created here, so getting the exact message shows that the upsert is refused
        // before any SQL reaches a table.
        try (DBUtil postgresql = new DBUtil("jdbc:h2:mem:postgresql", "sa", "")) {
            SQLException e = assertThrows(SQLException.class, () -> postgresql.upsertOne("t_user", "id", row(1, "a", 10)));
            assertEquals("Not Implemented!", e.getMessage());
        }
    }
}
