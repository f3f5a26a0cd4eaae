package fensarix.database;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class FDBSQLQuery implements Cloneable {
  private String m_strOverride = "";
  private StringBuffer m_sbSelect = null;
  private String m_strSQLComment = null;
  private static boolean m_bUseDescAsComment = false;
  private static boolean m_bUseSQLComments = false;
  private StringBuffer m_sbWhere = null;
  private StringBuffer m_sbOrderBy = null;
  private String m_strGroupBy = null;
  private String m_strHaving = null;
  private boolean m_bDistinct = false;
  private String m_strDescription = "";
  private boolean m_bFirstWhere = false;
  Collection m_colTables = new TreeSet();
  private ArrayList m_colStatementBind = new ArrayList();
  protected boolean oldStyle = false;
  public static final int CASE_UPPER = 0;
  public static final int CASE_LOWER = 1;
  public static final int CASE_MIXED = 3;
  private static int m_intKeywordCase = CASE_UPPER;

  public FDBSQLQuery() {
    m_bFirstWhere = true;
    m_strOverride = "";
    m_sbSelect = new StringBuffer();
    m_strDescription = "";
    m_sbWhere = new StringBuffer();
    m_sbOrderBy = new StringBuffer();
    m_colTables.clear();
  }

  public FDBSQLQuery(String override) {
    this();
    // The override text is interned; once non-empty, all append and clear-part methods throw.
    m_strOverride = override.intern();
  }

  public FDBSQLQuery(String override, String description) {
    this(override);
    setDescription(description);
  }

  public FDBSQLQuery(String select, String from, String where, String orderBy) {
    this();
    if (!((select == null) || "".equals(select))) {
      selectAppend(select);
    }
    if (!((from == null) || "".equals(from))) {
      fromAppend(from);
    }
    if (!((where == null) || "".equals(where))) {
      whereAppend(where);
    }
    if (!((orderBy == null) || "".equals(orderBy))) {
      orderByAppend(orderBy);
    }
  }

  public synchronized boolean isPreparedStatement() {
    return (m_colStatementBind.size() > 0);
  }

  public static final int getKeywordCase() {
    return m_intKeywordCase;
  }

  public static final void setKeywordCase(int caseType) {

    switch (caseType) {
    case CASE_UPPER:
    case CASE_LOWER:
    case CASE_MIXED:
      m_intKeywordCase = caseType;
      break;
    default:
      throw new IllegalArgumentException(
          "Unknown caseType : " + caseType);
    }
  }

  /**
   * Call to convert keyword to the selected keyword case
   * 
   * @param s
   *          keyword
   * @return s's counterpart string which follow the specified keyword case
   * @see setKeywordCase
   * @see getKeywordCase
   */
  private String keywordCase(String s) {
    if (s == null) {
      return s;
    } else {

      // CASE_MIXED leaves keywords as written, e.g. "Select ".
      switch (m_intKeywordCase) {
      case CASE_UPPER:
        return s.toUpperCase();
      case CASE_LOWER:
        return s.toLowerCase();
      default:
        return s;
      }
    }
  }

  /**
   * Resets every part of the query, Group By, Having, distinct flag and bind values included.
   */
  public synchronized void clear() {
    m_bFirstWhere = true;
    m_strOverride = "";
    m_sbSelect = new StringBuffer("");
    m_strDescription = "";
    m_sbWhere = new StringBuffer("");
    m_sbOrderBy = new StringBuffer("");
    m_colTables.clear();
    m_strGroupBy = null;
    m_strHaving = null;
    m_bDistinct = false;
    m_colStatementBind.clear();
  }

  public synchronized String getDescription() {
    return (m_strDescription == null) ? "" : m_strDescription;
  }

  public synchronized void setDescription(String description) {
    m_strDescription = description;
  }

  public synchronized String getSQLComment() {
    String retval = m_strSQLComment;

    if (m_bUseDescAsComment && (retval == null || "".equals(retval))) {
      retval = getDescription();
    }
    return (retval == null) ? "" : retval;
  }

  public synchronized void setSQLComment(String comment) {
    if (comment != null) {
      comment = filterOut(comment, "/*");
      comment = filterOut(comment, "*/");
    }
    m_strSQLComment = comment;
  }

  public final static boolean useDescriptionAsComment() {
    return m_bUseDescAsComment;
  }

  public final static void setUseDescriptionAsComment(boolean val) {
    m_bUseDescAsComment = val;
  }

  public final static boolean useSQLComments() {
    return m_bUseSQLComments;
  }

  public final static void setUseSQLComments(boolean val) {
    m_bUseSQLComments = val;
  }

  public synchronized void setDistinct(boolean distinct) {
    m_bDistinct = distinct;
  }

  public synchronized void linkInTable(String fields, String table,
      String linkClause, String filterClause) {
    if (!((fields == null) || "".equals(fields))) {
      selectAppend(fields);
    }
    fromAppend(table);
    whereAppend(linkClause);
    if (!((filterClause == null) || "".equals(filterClause))) {
      whereAppend(filterClause);
    }
  }

  /**
   * Remove an existing select values from the current query.
   */
  public synchronized void clearSelect() {
    checkOverride();
    m_sbSelect = new StringBuffer();
  }

  /**
   * Remove an existing Order by from the current query.
   */
  public synchronized void clearOrderBy() {
    checkOverride();
    m_sbOrderBy = new StringBuffer();
  }

  /**
   * Overrides Object.clone() Required to create a new TreeSet Otherwise
   * changing the original will affect it's clone (and visa versa).
   * 
   * @return deep copy of the FDBSQLQuery object.
   */
  public synchronized Object clone() throws CloneNotSupportedException {
    Object newObject = super.clone();
    FDBSQLQuery query = (FDBSQLQuery) newObject;

    // Buffers, table set and bind list are copied so edits to the clone do not change the
    // original; strings are immutable and can be shared.
    query.m_sbSelect = new StringBuffer(m_sbSelect.toString());
    query.m_colTables = new TreeSet(m_colTables);
    query.m_sbWhere = new StringBuffer(m_sbWhere.toString());
    query.m_sbOrderBy = new StringBuffer(m_sbOrderBy.toString());
    query.m_colStatementBind = new ArrayList(m_colStatementBind);
    query.m_strSQLComment = m_strSQLComment;
    query.setDescription(getDescription());
    return newObject;
  }

  /**
   * @return Select String
   */
  public synchronized String getSelectString() {
    //if we have an override string return it.
    if ((m_strOverride != null) && !"".equals(m_strOverride)) {
      return m_strOverride;
    }
    String distinctWord = (m_bDistinct ? keywordCase("Distinct ") : "");
    StringBuffer sb = new StringBuffer();

    sb.append(keywordCase("Select "));
    sb.append(distinctWord);
    sb.append(m_sbSelect);
    return sb.toString();
  }

  public synchronized void mergeQuery(FDBSQLQuery query, String linkClause) {
    selectAppend(query.m_sbSelect.toString());
    fromAppend(query.m_colTables);
    whereAppend(query.m_sbWhere.toString());
    whereAppend(linkClause);

    // carry over the bind values of the merged query
    m_colStatementBind.addAll(query.m_colStatementBind);
  }

  /**
   * Utility method.
   * 
   * @param input
   *          String
   * @param filter
   *          String
   * @return String
   */
  private static String filterOut(String input, String filter) {
    if ((input == null) || input.equals("")) {
      return "";
    } else if ((filter == null) || filter.equals("")) {
      return input;
    } else {
      StringBuffer sb = new StringBuffer(input.length());
      int len = input.length();
      String s = input.toLowerCase();
      String f = filter.toLowerCase();
      for (int i = 0; i < len; i++) {
        // Matching is case-insensitive and removes every occurrence; e.g. filtering "DISTINCT"
        // from "Distinct a" leaves " a". A word is not removed from inside a name such as
        // "selected" or "is_distinct".
        if (s.startsWith(f, i) && !(Character.isLetter(f.charAt(0))
            && ((i > 0 && Character.isJavaIdentifierPart(s.charAt(i - 1)))
            || (i + f.length() < len && Character.isJavaIdentifierPart(s.charAt(i + f.length())))))) {
          i += (f.length() - 1);
        } else {
          sb.append(input.charAt(i));
        }
      }
      return sb.toString();
    }
  }

  /**
   * Appends the supplied string to the existing select values. A comma is added
   * if necessary.
   * 
   * @param newSelect
   *          String
   */
  public synchronized void selectAppend(String newSelect) {
    checkOverride();
    if (!((newSelect == null) || "".equals(newSelect.trim()))) {
      String temp = filterOut(newSelect, "DISTINCT");

      if ((m_sbSelect == null) || (m_sbSelect.length() == 0)) {
        // DISTINCT is detected only on the first append to an empty select list; later appends
        // still have the word stripped but do not change the flag.
        if (temp.length() < newSelect.length()) {
          setDistinct(true);
        }
      }

      temp = filterOut(temp, "SELECT").trim();
      logMixedCaseFromAppend(temp);
      // One leading and one trailing comma are dropped so that the ", " separator added below
      // never produces doubled commas.
      if (temp.endsWith(",")) {
        temp = temp.substring(0, temp.length() - 1).trim();
      }
      if (temp.startsWith(",")) {
        temp = temp.substring(1).trim();
      }
      if ((m_sbSelect.length() > 0) && !"".equals(temp)) {
        m_sbSelect.append(", ");
      }
      m_sbSelect.append(temp);
    }

  }

  /**
   * Appends the supplied identifier and alias to the existing select values. A
   * comma is added automatically.
   * 
   * @param identifier
   * @param alias
   * @see selectAppend(String)
   */
  public synchronized void selectAppend(String identifier, String alias) {
    if (!((identifier == null) || "".equals(identifier.trim()))) {

      if (!((alias == null) || "".equals(alias.trim()))) {
        selectAppend(identifier.toLowerCase() + keywordCase(" As ")
            + alias.toLowerCase());
      } else {
        selectAppend(identifier.toLowerCase());
      }
    }
  }

  /**
   * Adds a new table to query. Redundant tables can be added safely.
   * 
   * @param newFrom
   *          String
   */
  public synchronized void fromAppend(String newFrom) {
    checkOverride();
    if (!((newFrom == null) || "".equals(newFrom.trim()))) {
      String tempFrom = filterOut(newFrom, "FROM");

      logMixedCaseFromAppend(tempFrom);
      addTables(tempFrom);

    }
  }

  /**
   * Adds a new table to query. Redundant tables can be added safely.
   * 
   * @param identifier
   * @param alias
   * @see fromAppend(String)
   */
  public synchronized void fromAppend(String identifier, String alias) {
    if (!((identifier == null) || "".equals(identifier.trim()))) {
      if (!((alias == null) || "".equals(alias.trim()))) {
        fromAppend(identifier.toLowerCase() + " " + alias.toLowerCase());
      } else {
        fromAppend(identifier.toLowerCase());
      }
    }
  }

  /**
   * Adds a collection of new tables to query. Redundant tables can be added
   * safely.
   * 
   * @param newTables
   *          Collection
   */
  public synchronized void fromAppend(Collection newTables) {
    checkOverride();
    if (newTables == null) {
      return;
    }

    for (Iterator i = newTables.iterator(); i.hasNext();) {
      m_colTables.add(i.next());
    }
  }

  /**
   * Adds a new table to query. Redundant tables can be added safely.
   * 
   * @param newTables
   *          String
   */
  private void addTables(String newTables) {
    // A comma-separated string becomes several table entries; each entry is trimmed and empty ones
    // are skipped.
    StringTokenizer st = new StringTokenizer(newTables, ",");

    while (st.hasMoreElements()) {
      String newTable = st.nextElement().toString().trim();

      // Tables are stored in a TreeSet, so duplicates are ignored and getTables() lists them in
      // sorted order, not insertion order; e.g. appending "b, a" yields "a, b".
      if (!((newTable.length() == 0) || m_colTables.contains(newTable))) {
        //keep track of table names to ensure no duplicates.
        m_colTables.add(newTable.trim());
      }
    }
  }

  /**
   * Returns the current where string. Clients should use whereAppend() to
   * modify the current where clause.
   * 
   * @return String
   * @see whereAppend
   */
  public synchronized String getWhereString() {
    return m_sbWhere.toString();
  }

  /**
   * Concatenates the clause currently contained in the where buffer with an OR.
   */
  public synchronized void insertOR() {
    checkOverride();
    // An OR is only added after some condition exists; m_bFirstWhere is then reset so the next
    // whereAppend joins without an And, giving "x OR y".
    if (m_bFirstWhere) {
      return;
    }
    m_sbWhere.append(" OR ");
    m_bFirstWhere = true;
  }

  /**
   * If the clause contains any mixed case letters, a log file is generated. The
   * log file is only created if the System property "logMixed" is defined.
   * 
   * @param clause
   *          a segment that should be lower case
   */
  private void logMixedCase(String clause) {

    if (System.getProperty("logMixed") == null) {
      return;
    }
    if (!clause.equals(clause.toLowerCase())) {
      File logFile = new File("mixedCaseLog.txt");

      try {
        if (!logFile.exists()) {
          logFile.createNewFile();
        }
        FileWriter writer = new FileWriter("mixedCaseLog.txt", true);
        PrintWriter pWriter = new PrintWriter(writer);

        pWriter.println("mixed case : " + clause);
        new Exception().printStackTrace(pWriter);
        pWriter.close();
      } catch (IOException ex) {
        System.err.print(ex);
        ex.printStackTrace();
      }
    }
  }

  /**
   * Utility method that parses clause and checks it is lower case
   * 
   * @param clause
   *          the segment to parse and analyze
   */
  private void logMixedCaseFromAppend(String clause) {
    String temp = filterOut(clause, " AS ");

    logMixedCase(temp);
  }

  /**
   * Utility method that parses clause and checks it is lower case
   * 
   * @param clause
   *          the segment to parse and analyze
   */
  private void logMixedCaseWhereAppend(String clause) {
	  
    if ((System.getProperty("logMixed") == null) || (clause == null)) {
      return;
    }
    StringTokenizer st = new StringTokenizer(clause, "' ", true);

    boolean inQuotes = false;

    while (st.hasMoreTokens()) {
      String currentStr = st.nextToken();

      if (currentStr.equals("'")) {
        inQuotes = !inQuotes;
      }

      // Quoted literals, spaces and the listed keywords are skipped so only identifiers are
      // checked for mixed case; the quote token itself toggles the state and, being non-space, is
      // logged only if it differed from lower case, which it never does.
      if (!(currentStr.equals(" ") || inQuotes || ("and|in|or|like|is|null|"
          .indexOf(currentStr.toLowerCase() + "|") != -1))) {
        logMixedCase(currentStr);
      }
    }
  }

  /**
   * Appense a where clause to the current sql select. The clause is prepended
   * by an AND if the where buffer is not empty.
   * 
   * @param newWhere
   *          String
   */
  public synchronized void whereAppend(String newWhere) {
    // Runs before the null check; logMixedCaseWhereAppend returns early for a null clause or
    // unless the logMixed property is set.
    logMixedCaseWhereAppend(newWhere);
    checkOverride();
    if (!((newWhere == null) || "".equals(newWhere.trim()))) {
      if (m_bFirstWhere) {
        m_sbWhere.append(newWhere.trim());
        m_bFirstWhere = false;
      } else {
        m_sbWhere.append(keywordCase(" And ") + newWhere.trim());
      }
    }
  }

  /**
   * Returns the current order by string. Clients should use orderByAppend() or
   * clearOrderBy() to modify the current order by clause.
   * 
   * @return String
   * @see orderByAppend
   * @see clearOrderBy
   */
  public synchronized String getOrderByString() {
    return m_sbOrderBy.toString();
  }

  /**
   * Appends a order by clause to the current order list of the sql select.
   * 
   * @param newOrderBy
   *          String
   */
  public synchronized void orderByAppend(String newOrderBy) {
    checkOverride();
    if (!((newOrderBy == null) || "".equals(newOrderBy.trim()))) {
      String s;

      if (m_sbOrderBy == null) {
        m_sbOrderBy = new StringBuffer();
      }

      // The keyword prefix is written only on the first append; later appends are joined with ", "
      // unless the buffer already ends with a comma.
      if (m_sbOrderBy.length() == 0) {
        m_sbOrderBy.append(keywordCase("Order By "));
      } else if (!m_sbOrderBy.toString().trim().endsWith(",")) {
        m_sbOrderBy.append(", ");
      }

      s = newOrderBy.trim();
      // Leading "order " and "by " are stripped separately so inputs such as "order by x", "by x"
      // and "x" all append just "x".
      if (s.toLowerCase().startsWith("order ")) {
        s = s.substring(6).trim();
      }
      if (s.toLowerCase().startsWith("by ")) {
        s = s.substring(3).trim();
      }
      m_sbOrderBy.append(s);
    }
  }

  public synchronized void groupByAppend(String s) {
    // Each call replaces, rather than appends to, the previous Group By text; a null argument
    // throws.
    m_strGroupBy = s.trim();
  }

  public synchronized void havingAppend(String s) {
    m_strHaving = s.trim();
  }

  /**
   * Compiles the query. If the query object has a override value the original
   * value is returned.
   * 
   * @return String
   */
  public synchronized String toString() {
    String distinctWord = (m_bDistinct ? keywordCase("Distinct ") : "");

    //if we have an override string return it.
    if ((m_strOverride != null) && !"".equals(m_strOverride)) {
      // An override query is returned verbatim; select, tables, where and comment settings are
      // ignored.
      return m_strOverride;
    }
    StringBuffer sb = new StringBuffer();

    // A select list and at least one table are required; an empty query fails with
    // IllegalStateException naming the description rather than producing invalid SQL.
    if ((m_sbSelect == null) || (m_sbSelect.length() <= 0)) {
      throw new IllegalStateException(
          "Query has no SELECT clause : \"" + getDescription() + "\".");
    }
    sb.append(keywordCase("Select "));
    if (useSQLComments() && (getSQLComment() != null)
        && !"".equals(getSQLComment())) {
      sb.append("/*");
      sb.append(getSQLComment());
      sb.append("*/ ");
    }
    sb.append(distinctWord);
    sb.append(m_sbSelect.toString());
    if ((m_colTables == null) || (m_colTables.size() <= 0)) {
      throw new IllegalStateException(
          "Query has empty table list : \"" + getDescription() + "\".");
    }
    sb.append(keywordCase(" From "));
    sb.append(getTables());
    if ((m_sbWhere != null) && (m_sbWhere.length() > 0)) {
      sb.append(keywordCase(" Where "));
      sb.append(m_sbWhere.toString());
    }
    if (!((m_strGroupBy == null) || "".equals(m_strGroupBy))) {
      sb.append(keywordCase(" Group By "));
      sb.append(m_strGroupBy);
    }
    if (!((m_strHaving == null) || "".equals(m_strHaving))) {
      sb.append(keywordCase(" Having "));
      sb.append(m_strHaving);
    }
    // The buffer always starts with the keyword "Order By " (9 characters in mixed case), so a
    // length above 8 means at least that prefix is present; output comes after Group By and
    // Having, in that fixed order.
    if ((m_sbOrderBy != null) && (m_sbOrderBy.length() > 8)) {
      sb.append(' ');
      sb.append(m_sbOrderBy.toString());
    }
    return sb.toString();
  }

  /**
   * Test equality between standard query text
   * 
   * @param o
   *          Object
   * @return boolean
   */
  public boolean equals(Object o) {
    if ((o != null) && o instanceof FDBSQLQuery) {
      FDBSQLQuery obj = (FDBSQLQuery) o;

      // Two queries are equal only if both the compiled text and the bind values match; note
      // toString() can throw for a query without select or tables.
      return (this.toString().equals(o.toString())
          // bind value lists must match exactly as well
          && m_colStatementBind.equals(obj.m_colStatementBind));
    } else {
      return false;
    }
  }

  /**
   * Returns hash code
   * 
   * @return int
   */
  public int hashCode() {
    // Consistent with equals: equal queries have equal text, so equal hash codes.
    return this.toString().hashCode();
  }

  /**
   * Returns table list.
   * 
   * @return String
   */
  public synchronized String getTables() {
    StringBuffer results = new StringBuffer();
    boolean first = true;

    for (Iterator i = m_colTables.iterator(); i.hasNext();) {
      if (!first) {
        results.append(", ");
      } else {
        first = false;
      }
      results.append(i.next());
    }

    return results.toString();
  }

  private void checkOverride() {
    // Any non-empty override makes the query read-only; every mutating append checks this first.
    if ((m_strOverride != null) && (!"".equals(m_strOverride))) {
      throw new IllegalStateException(
          "Cannot modify static query text");
    }
  }

  /**
   * Append simple 'column In ( [value1], [value2], ...)' query clause to the
   * end of the 'Where' buffer. A single value is bound with '=' instead.
   * 
   * @param columnIdent
   *          column identifier
   * @param values
   *          Set of values to bind
   */
  public void whereBind(String columnIdent, Set values) {
    checkOverride();

    if ((columnIdent == null) || columnIdent.trim().equals("")) {
      throw new IllegalArgumentException(
          getClass().getName() + ".whereBind() -- null or empty columnIdent argument");
    } else if ((values == null) || values.size() == 0) {
      throw new IllegalArgumentException(
          getClass().getName() + ".whereBind() -- null or empty set argument");
    } else {
      Iterator i;
      Object o;

      // First condition is written bare; later ones are joined with And, sharing the m_bFirstWhere
      // flag with whereAppend and insertOR.
      if (m_bFirstWhere) {
        m_bFirstWhere = false;
      } else {
        m_sbWhere.append(keywordCase(" And "));
      }

      // oldStyle inlines the values as literals (strings quoted via sqlFilter) and binds nothing.
      if (oldStyle) {
        m_sbWhere.append(
            columnIdent + keywordCase(" In ("));
        boolean first = true;

        for (i = values.iterator(); i.hasNext();) {
          if (!first) {
            m_sbWhere.append(", ");
          }
          first = false;
          o = i.next();
          if (o instanceof String) {
            m_sbWhere.append(sqlFilter(o.toString()));
          } else {
            m_sbWhere.append(o.toString());
          }
        }
        m_sbWhere.append(")");
        return;
      }

      // if 1, use '=' instead of In
      if (values.size() == 1) {
        m_sbWhere.append(columnIdent + " = ? ");
      } else {
        m_sbWhere.append(
            columnIdent + keywordCase(" In ("));
  
        for (int i2 = 0; i2 < values.size(); i2++) {
          if (i2 > 0) {
            m_sbWhere.append(", ");
          }
          m_sbWhere.append('?');
        }
        m_sbWhere.append(") ");
      }
      
      // Values are recorded in the set's iteration order, which must be the same order as the '?'
      // markers just written.
      for (i = values.iterator(); i.hasNext();) {
        o = i.next();
        m_colStatementBind.add(o);
      }
    }
  }

  /**
   * Append simple clause to the end of the 'Where' buffer.
   * 
   * @param columnIdent
   *          Table identifier for User Table, join_sql for subquery
   * @param operator
   *          "=", "<=", ">=", "<>", "!=", ">", "<" or "like"
   * @param value
   *          String, Integer, Double, or null
   */
  public synchronized void whereBind(String columnIdent, String operator,
      Object value) {
    logMixedCase(columnIdent);
    checkOverride();

    if ((columnIdent == null) || "".equals(columnIdent.trim())) {
      throw new IllegalArgumentException("columnIdent is empty.");
    } else if ((operator == null) || "".equals(operator.trim())) {
      throw new IllegalArgumentException("operator is empty.");
    } else {
      if (oldStyle) {
        if (value instanceof String) {
          whereAppend(columnIdent + " " + operator + " "
              + sqlFilter(value.toString()));
        } else if (value == null) {
          whereAppend(columnIdent + keywordCase(" Is Null"));
        } else {
          whereAppend(columnIdent + " " + operator + " "
              + value.toString());
        }
        return;
      }

      // Only operators in the list are accepted, compared case-insensitively; e.g. "LIKE" passes,
      // "between" throws.
      if ((columnIdent == null) || columnIdent.equals("")) {
        throw new IllegalArgumentException(
            getClass().getName() + ".whereBind() -- null or empty columnIdent argument");
      } else if ((operator != null)
          && ("|=|!=|>|<|>=|<=|<>|like|"
              .indexOf("|" + operator.toLowerCase() + "|") >= 0)) {
        if (m_bFirstWhere) {
          m_bFirstWhere = false;
        } else {
          m_sbWhere.append(keywordCase(" And "));
        }
        
        // build up sql prepared statement complete with bind variable(s)
        m_sbWhere.append(columnIdent);
        // A null value produces "Is Null" regardless of operator and adds no bind value, keeping
        // the '?' count equal to the bind list size.
        if (value == null) {
          m_sbWhere.append(keywordCase(" Is Null"));
        } else {
          m_sbWhere.append(
              " " + operator + " ?");
        }

        if (value != null) {
          m_colStatementBind.add(value);
        }
      } else {
        throw new IllegalArgumentException(
            getClass().getName() + ".whereBind() -- null or invalid operator argument: \""
                + operator + "\"");
      }
    }
  }

  /**
   * Used to build up sub query. Append sub query to a whereBind cause created
   * from another query. This allows you to include a sub-query in an Where
   * clause. Currently if a value is bound in the sub query and it
   * also appears in the surounding clause will yeild unexpected results. Care
   * must be taken to make sure that the sub query can execute as a stand alone
   * sql statement with out syntax error.
   * 
   * @param prefix
   *          use to provide initial condtion: " Not Exists", " Exists" or an
   *          initial column list
   * @param subQuery
   *          - Sub query object
   * @see whereBind
   */
  public synchronized void whereBind(String prefix, FDBSQLQuery subQuery) {
    checkOverride();

    if ((prefix == null) || "".equals(prefix.trim())) {
      throw new IllegalArgumentException("prefix is empty.");
    } else if (subQuery == null) {
      throw new IllegalArgumentException("subQuery is empty.");
    } else {
      if (oldStyle) {
        whereAppend(
            prefix + " (" + subQuery.toString() + ")");
        return;
      }

      if (m_bFirstWhere) {
        m_bFirstWhere = false;
      } else {
        m_sbWhere.append(keywordCase(" And "));
      }

      m_sbWhere.append(prefix);
      m_sbWhere.append(" (");
      // The sub query's text and its bind values are both copied in, so its '?' markers keep their
      // order after any already present in this query.
      m_sbWhere.append(subQuery.toString());
      m_sbWhere.append(")");

      // add statement bind variables for sub query
      for (Iterator i = subQuery.m_colStatementBind.iterator(); i.hasNext();) {
        m_colStatementBind.add(i.next());
      }
    }
  }

  /**
   * Append simple clause to the end of the 'Where' buffer.
   * 
   * @param columnIdent
   *          Table identifier for User Table, join_sql for subquery
   * @param operator
   *          "=" , "<=", ">=", "<>", "!=", ">", "<" or "like"
   * @param value
   *          int value
   */
  public synchronized void whereBind(String columnIdent, String operator,
      int value) {
    whereBind(columnIdent, operator, new Integer(value));
  }

  /**
   * Append simple clause to the end of the 'Where' buffer.
   * 
   * @param columnIdent
   *          Table identifier for User Table, join_sql for subquery
   * @param operator
   *          "=" , "<=", ">=", "<>", "!=", ">", "<" or "like"
   * @param value
   *          long value within the int range
   * @throws IllegalArgumentException
   *           if value cannot be cast into an integer
   */
  public synchronized void whereBind(String columnIdent, String operator,
      long value) {
    // Values outside the int range are rejected rather than truncated by the cast.
    if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
      throw new IllegalArgumentException(
          "value cannot be cast to integer : " + value);
    } else {
      whereBind(columnIdent, operator, new Integer((int) value));
    }
  }

  /**
   * Append simple clause to the end of the 'Where' buffer.
   * 
   * @param columnIdent
   *          Table identifier for User Table, join_sql for subquery
   * @param operator
   *          "=", "<=", ">=", "<>", "!=", ">", "<" or "like"
   * @param value
   *          double value
   */
  public synchronized void whereBind(String columnIdent, String operator,
      double value) {
    whereBind(columnIdent, operator, new Double(value));
  }

  /**
   * Append simple clause to the end of the 'Where' buffer.
   * 
   * @param columnIdent
   *          Table identifier for User Table, join_sql for subquery
   * @param operator
   *          "=", "<=", ">=", "<>", "!=", ">", "<" or "like"
   * @param value
   *          char value
   */
  public synchronized void whereBind(String columnIdent, String operator,
      char value) {
    whereBind(columnIdent, operator, new Character(value));
  }

  /**
   * Maps bind variables
   * 
   * @param ps
   *          PreparedStatement to add bind variable to
   * @param debug
   *          print the query with the bound values embedded
   * @throws SQLException
   *           on unexpected input
   */
  void setAllBinds(PreparedStatement ps, boolean debug) throws SQLException {
    int x = 1;

    String origQuery = toString();

    StringBuffer embedQuery = (debug)? new StringBuffer() : null;
    int embedQueryIdx = 0;
    // Bind values are applied in the order they were added, so the position x must match the order
    // of '?' markers in the compiled text; every whereBind that emits '?' also appends its values
    // in that same order.
    for (Iterator i = m_colStatementBind.iterator(); i.hasNext(); x++) {
      Object o = i.next();

      if (debug) {
        // Debug output walks the compiled text once, copying characters up to the next '?' and
        // substituting the current bind value; embedQueryIdx carries the scan position across
        // iterations.
        for (; embedQueryIdx < origQuery.length(); embedQueryIdx++) {
          char c = origQuery.charAt(embedQueryIdx);

          if (c == '?') {
            if (o instanceof String) {
              embedQuery.append("'" + o.toString() + "'");
            } else {
              embedQuery.append(o.toString());
            }
            embedQueryIdx++;
            break;
          } else {
            embedQuery.append(c);
          }
        }
      }

      // Integer, Long and Double use typed setters; any other object, including Character, is
      // bound through its toString() text.
      if (o instanceof Integer) {
        ps.setInt(x, ((Integer) o).intValue());
      } else if (o instanceof Long) {
        ps.setLong(x, ((Long) o).longValue());
      } else if (o instanceof Double) {
        ps.setDouble(x, ((Double) o).doubleValue());
      } else {
        ps.setString(x, o.toString());
      }
    }

    // The remainder after the last substituted '?' is appended; with no bind values nothing is
    // printed.
    if (debug && embedQuery.length() > 0) {
      embedQuery.append(origQuery.substring(embedQueryIdx));

      System.out.println("Argument(s) Embedded:\n" + embedQuery.toString());
    }
  }

  /**
   * Quotes a string literal: removes '|' characters and doubles apostrophes.
   * 
   * @param aSource
   * @return quoted literal, or null for null input
   */
  private static String sqlFilter(String aSource) {
    if (aSource == null) {
      return null;
    }

    StringBuffer objBuf = new StringBuffer(aSource);
    int iIndex = 0;

    // Pipe characters are deleted and each apostrophe doubled; after inserting, the index skips
    // both quotes so the doubled one is not processed again, e.g. O'Neil becomes 'O''Neil'.
    while (iIndex < objBuf.length()) {
      if (objBuf.charAt(iIndex) == '|') {
        objBuf.deleteCharAt(iIndex);
      } else if (objBuf.charAt(iIndex) == '\'') {
        objBuf.insert(iIndex, '\'');
        iIndex += 2;
      } else {
        iIndex++;
      }
    }

    return "'" + objBuf.toString() + "'";
  }
}
