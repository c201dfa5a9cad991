-- What H2's Oracle mode lacks of the SQL that the code runs: aliases and functions, applied before schema.sql.
-- Each part adds its own in its own section.

-- base

-- part 1

-- part 2

-- part 3
-- STP_COPIA_TGFEXC(nuTabOrig, perc, nuTabDest, codLocal): copies the price exceptions of table
-- nuTabOrig at local codLocal into table nuTabDest, each price raised by perc percent.
CREATE ALIAS IF NOT EXISTS STP_COPIA_TGFEXC AS $$
void copia(java.sql.Connection conn, java.math.BigDecimal nuTabOrig, java.math.BigDecimal perc, java.math.BigDecimal nuTabDest, java.math.BigDecimal codLocal) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA) SELECT ?, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA * (100 + ?) / 100 FROM TGFEXC WHERE NUTAB = ? AND CODLOCAL = ?")) {
        ps.setBigDecimal(1, nuTabDest);
        ps.setBigDecimal(2, perc);
        ps.setBigDecimal(3, nuTabOrig);
        ps.setBigDecimal(4, codLocal);
        ps.executeUpdate();
    }
}
$$;

-- part 4

-- part 5
-- ONLYDATE(t): the platform's onlyDate macro, the date of t at midnight.
CREATE ALIAS IF NOT EXISTS ONLYDATE AS $$
java.sql.Timestamp onlyDate(java.sql.Timestamp t) {
    return t == null ? null : java.sql.Timestamp.valueOf(t.toLocalDateTime().toLocalDate().atStartOfDay());
}
$$;

-- part 6

-- part 7

-- part 8
