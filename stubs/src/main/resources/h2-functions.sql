-- What H2's Oracle mode lacks of the SQL that the code runs: aliases and functions, applied before schema.sql.
-- Each part adds its own in its own section.

-- base

-- DBDATE(): the platform's current date and time.
CREATE ALIAS IF NOT EXISTS DBDATE AS $$
java.sql.Timestamp dbDate() {
    return new java.sql.Timestamp(System.currentTimeMillis());
}
$$;

CREATE ALIAS IF NOT EXISTS SNK_DATE_DIFF AS $$
java.math.BigDecimal snkDateDiff(java.sql.Timestamp a, java.sql.Timestamp b) {
    if (a == null || b == null) return null;
    return java.math.BigDecimal.valueOf(java.time.temporal.ChronoUnit.DAYS.between(b.toLocalDateTime().toLocalDate(), a.toLocalDateTime().toLocalDate()));
} $$;
CREATE ALIAS IF NOT EXISTS CONCATSTR AS $$
String concatStr(String... parts) {
    StringBuilder text = new StringBuilder();
    for (String p : parts) { if (p != null) text.append(p); }
    return text.toString();
} $$;
CREATE ALIAS IF NOT EXISTS IGNORECASE AS $$
String ignoreCase(String text) {
    return text == null ? null : java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase();
} $$;
CREATE ALIAS IF NOT EXISTS DIFFDAYS AS $$
java.math.BigDecimal diffDays(java.sql.Timestamp a, java.sql.Timestamp b) {
    if (a == null || b == null) return null;
    return java.math.BigDecimal.valueOf(java.time.temporal.ChronoUnit.DAYS.between(b.toLocalDateTime().toLocalDate(), a.toLocalDateTime().toLocalDate()));
} $$;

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

-- yearMonth(date): the platform's macro for the date's year and month, as yyyyMM.
CREATE ALIAS IF NOT EXISTS YEARMONTH AS $$
String yearMonth(java.sql.Timestamp date) {
    return date == null ? null : new java.text.SimpleDateFormat("yyyyMM").format(date);
}
$$;

-- QTDEVOLPADRAO(codProd, qtd, codVol): the quantity qtd of the product's unit codVol in its standard
-- unit: divided by the alternative unit's QUANTIDADE when it divides (D), else times it (TGFVOA).
CREATE ALIAS IF NOT EXISTS QTDEVOLPADRAO AS $$
java.math.BigDecimal qtdeVolPadrao(java.sql.Connection conn, java.math.BigDecimal codProd, java.math.BigDecimal qtd, String codVol) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT DIVIDEMULTIPLICA, QUANTIDADE FROM TGFVOA WHERE CODPROD = ? AND CODVOL = ? AND QUANTIDADE <> 0 ORDER BY CONTROLE")) {
        ps.setBigDecimal(1, codProd);
        ps.setString(2, codVol);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            if (qtd == null || !rs.next()) {
                return qtd;
            }
            java.math.BigDecimal fator = rs.getBigDecimal(2);
            return "D".equals(rs.getString(1)) ? qtd.divide(fator, java.math.MathContext.DECIMAL64) : qtd.multiply(fator);
        }
    }
}
$$;

-- The turnover matrix's procedures (the platform's turnover engine), with the parameters that
-- ProcessadorMatriz passes: they compute no TGFGIR row.
-- SNK_MATGIRCALCGIRO(codRel, qtdPeriodos, inicio, fim, qtdDiasUteis, numPeriodo, nuTab, usarEmpresa,
-- apresentaLocal, apresentaControle, agrupaProdAltern, custo, filtroComGiro, filtroQtdEstoque).
CREATE ALIAS IF NOT EXISTS SNK_MATGIRCALCGIRO AS $$
void calcGiro(java.math.BigDecimal codRel, java.math.BigDecimal qtdPeriodos, java.sql.Timestamp inicio, java.sql.Timestamp fim, java.math.BigDecimal qtdDiasUteis, java.math.BigDecimal numPeriodo, java.math.BigDecimal nuTab, String usarEmpresa, String apresentaLocal, String apresentaControle, String agrupaProdAltern, String custo, String filtroComGiro, String filtroQtdEstoque) {
}
$$;
-- SNK_MATGIRCALCSEMGIRO2(codRel, nuTab, usarEmpresa, apresentaLocal, apresentaControle, agrupaProdAltern,
-- incluirSemEstoque, custo, filtroProduto, filtroSemGiroSemEstoque).
CREATE ALIAS IF NOT EXISTS SNK_MATGIRCALCSEMGIRO2 AS $$
void calcSemGiro(java.math.BigDecimal codRel, java.math.BigDecimal nuTab, String usarEmpresa, String apresentaLocal, String apresentaControle, String agrupaProdAltern, String incluirSemEstoque, String custo, String filtroProduto, String filtroSemGiroSemEstoque) {
}
$$;
-- SNK_MATGIRCALCTOTAIS(codRel, qtdPeriodos, detalhe).
CREATE ALIAS IF NOT EXISTS SNK_MATGIRCALCTOTAIS AS $$
void calcTotais(java.math.BigDecimal codRel, java.math.BigDecimal qtdPeriodos, String detalhe) {
}
$$;
-- SNK_MATGIRCALCSUG(codRel, qtdPeriodos, diasEstocagem, desprezar, percAcrescimo, estMinIncluiVendaZero,
-- flag, usarEmpresa, apresentaLocal, apresentaControle, agrupaProdAltern, filtroPedidoCompraPendente,
-- filtroPedidoVendaPendente); SNK_MATGIRCALCSUG2: the same and, last, listarPCVPend.
CREATE ALIAS IF NOT EXISTS SNK_MATGIRCALCSUG AS $$
void calcSug(java.math.BigDecimal codRel, java.math.BigDecimal qtdPeriodos, java.math.BigDecimal diasEstocagem, java.math.BigDecimal desprezar, java.math.BigDecimal percAcrescimo, String estMinIncluiVendaZero, String flag, String usarEmpresa, String apresentaLocal, String apresentaControle, String agrupaProdAltern, String filtroPedidoCompraPendente, String filtroPedidoVendaPendente) {
}
$$;
CREATE ALIAS IF NOT EXISTS SNK_MATGIRCALCSUG2 AS $$
void calcSug2(java.math.BigDecimal codRel, java.math.BigDecimal qtdPeriodos, java.math.BigDecimal diasEstocagem, java.math.BigDecimal desprezar, java.math.BigDecimal percAcrescimo, String estMinIncluiVendaZero, String flag, String usarEmpresa, String apresentaLocal, String apresentaControle, String agrupaProdAltern, String filtroPedidoCompraPendente, String filtroPedidoVendaPendente, String listarPCVPend) {
}
$$;
-- SNK_MATGIRVOLCPA(codRel): the matrix's quantities in the purchase unit.
CREATE ALIAS IF NOT EXISTS SNK_MATGIRVOLCPA AS $$
void volCpa(java.math.BigDecimal codRel) {
}
$$;

-- Oracle's TRUNC(date, format): the start of the date's month (MM), year (YYYY), quarter (Q), week
-- (D, from Sunday; IW, from Monday) or day (any other format).
CREATE ALIAS IF NOT EXISTS TRUNC_DATA AS $$
java.sql.Timestamp truncData(java.sql.Timestamp data, String formato) {
    if (data == null) {
        return null;
    }
    java.util.Calendar cal = java.util.Calendar.getInstance();
    cal.setTime(data);
    cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
    cal.set(java.util.Calendar.MINUTE, 0);
    cal.set(java.util.Calendar.SECOND, 0);
    cal.set(java.util.Calendar.MILLISECOND, 0);
    String f = formato == null ? "DD" : formato.trim().toUpperCase();
    if (f.equals("MM") || f.equals("MON") || f.equals("MONTH")) {
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
    } else if (f.startsWith("Y") || f.equals("SYYYY")) {
        cal.set(java.util.Calendar.DAY_OF_YEAR, 1);
    } else if (f.equals("Q")) {
        cal.set(java.util.Calendar.DAY_OF_MONTH, 1);
        cal.set(java.util.Calendar.MONTH, cal.get(java.util.Calendar.MONTH) / 3 * 3);
    } else if (f.equals("D") || f.equals("DY") || f.equals("DAY")) {
        cal.add(java.util.Calendar.DATE, java.util.Calendar.SUNDAY - cal.get(java.util.Calendar.DAY_OF_WEEK));
    } else if (f.equals("IW")) {
        cal.add(java.util.Calendar.DATE, -((cal.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7));
    }
    return new java.sql.Timestamp(cal.getTimeInMillis());
}
$$;
-- Oracle's TO_NUMBER(text): the number the text holds (null for empty text).
CREATE ALIAS IF NOT EXISTS TO_NUMBER AS $$
java.math.BigDecimal toNumber(String texto) {
    return texto == null || texto.trim().isEmpty() ? null : new java.math.BigDecimal(texto.trim());
}
$$;

-- STP_VALIDA_ESTOQUE40(codEmp, codLocal, controle, codProd, statusLote, soEstoque, OUT quantidade,
-- OUT situacao): the product's free stock (ESTOQUE - RESERVADO of its active TGFEST rows at the
-- company, local and control) and how it is checked: I inactive or unknown product, N not checked
-- (a service, USOPROD S), A checked. Its row holds the arguments and, last, the two outputs.
CREATE ALIAS IF NOT EXISTS STP_VALIDA_ESTOQUE40 AS $$
java.sql.ResultSet validaEstoque40(java.sql.Connection conn, java.math.BigDecimal codEmp, java.math.BigDecimal codLocal, String controle, java.math.BigDecimal codProd, String statusLote, String soEstoque, Double quantidade, String situacao) throws java.sql.SQLException {
    boolean colunas = "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
    Double qtd = null;
    String sit = null;
    if (!colunas) {
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT ATIVO, USOPROD FROM TGFPRO WHERE CODPROD = ?")) {
            ps.setBigDecimal(1, codProd);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                sit = !rs.next() || "N".equals(rs.getString(1)) ? "I" : "S".equals(rs.getString(2)) ? "N" : "A";
            }
        }
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(SUM(COALESCE(ESTOQUE, 0) - COALESCE(RESERVADO, 0)), 0) FROM TGFEST WHERE CODEMP = ? AND CODLOCAL = ? AND CONTROLE = COALESCE(?, ' ') AND CODPROD = ? AND COALESCE(ATIVO, 'S') = 'S'")) {
            ps.setBigDecimal(1, codEmp);
            ps.setBigDecimal(2, codLocal);
            ps.setString(3, controle);
            ps.setBigDecimal(4, codProd);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                rs.next();
                qtd = rs.getBigDecimal(1).doubleValue();
            }
        }
    }
    org.h2.tools.SimpleResultSet row = new org.h2.tools.SimpleResultSet();
    row.addColumn("CODEMP", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("CODLOCAL", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("CONTROLE", java.sql.Types.VARCHAR, 20, 0);
    row.addColumn("CODPROD", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("STATUSLOTE", java.sql.Types.VARCHAR, 1, 0);
    row.addColumn("SOESTOQUE", java.sql.Types.VARCHAR, 1, 0);
    row.addColumn("QUANTIDADE", java.sql.Types.DOUBLE, 0, 0);
    row.addColumn("SITUACAO", java.sql.Types.VARCHAR, 1, 0);
    if (!colunas) {
        row.addRow(codEmp, codLocal, controle, codProd, statusLote, soEstoque, qtd, sit);
    }
    return row;
}
$$;
-- STP_CONFIRMANOTA2(nuNota, provisao, atualFin): confirms the note, its header and items (STATUSNOTA L).
CREATE ALIAS IF NOT EXISTS STP_CONFIRMANOTA2 AS $$
void confirmaNota2(java.sql.Connection conn, java.math.BigDecimal nuNota, String provisao, java.math.BigDecimal atualFin) throws java.sql.SQLException {
    for (String tabela : new String[] { "TGFCAB", "TGFITE" }) {
        try (java.sql.PreparedStatement ps = conn.prepareStatement("UPDATE " + tabela + " SET STATUSNOTA = 'L' WHERE NUNOTA = ?")) {
            ps.setBigDecimal(1, nuNota);
            ps.executeUpdate();
        }
    }
}
$$;

-- ONLYDATE(t): the platform's onlyDate macro, the date of t at midnight.
CREATE ALIAS IF NOT EXISTS ONLYDATE AS $$
java.sql.Timestamp onlyDate(java.sql.Timestamp t) {
    return t == null ? null : java.sql.Timestamp.valueOf(t.toLocalDateTime().toLocalDate().atStartOfDay());
}
$$;

-- INTEGRA_CARRUS(P_INTEGRA, P_CODEMP, P_ORDEMCARGA, P_NUNOTA): the Carrus integration's procedure;
-- puts the note of the load order into the integration P_INTEGRA (table TBINTENTREGA).
CREATE ALIAS IF NOT EXISTS INTEGRA_CARRUS AS $$
void integra(java.sql.Connection conn, java.math.BigDecimal pIntegra, java.math.BigDecimal pCodEmp, java.math.BigDecimal pOrdemCarga, java.math.BigDecimal pNunota) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO TBINTENTREGA (NUSEQUENCIAINTEGRACAO, NUNOTA, CODEMP, ORDEMCARGA) VALUES (?, ?, ?, ?)")) {
        ps.setBigDecimal(1, pIntegra);
        ps.setBigDecimal(2, pNunota);
        ps.setBigDecimal(3, pCodEmp);
        ps.setBigDecimal(4, pOrdemCarga);
        ps.executeUpdate();
    }
}
$$;

-- STP_REMOVE_LIGACOES(NUNOTA): the links (TGFVAR) from the order to the notes made from it are removed.
CREATE ALIAS IF NOT EXISTS STP_REMOVE_LIGACOES AS $$
void removeLigacoes(java.sql.Connection conn, java.math.BigDecimal nuNota) throws java.sql.SQLException {
    try (java.sql.PreparedStatement ps = conn.prepareStatement("DELETE FROM TGFVAR WHERE NUNOTAORIG = ?")) {
        ps.setBigDecimal(1, nuNota);
        ps.executeUpdate();
    }
}
$$;

-- STP_DISTRIBUI_ITENS_PLANO(NUPLAN, NUNOTAORIG, CODPARC): each contact of the partner in the delivery
-- plan (TGFPLAC) gets, of every item of the origin order, its QTDENTREGACESTAS units while the
-- item's pending quantity lasts; the partner's earlier distribution (TGFPLAI) is replaced.
CREATE ALIAS IF NOT EXISTS STP_DISTRIBUI_ITENS_PLANO AS $$
void distribuiItensPlano(java.sql.Connection conn, java.math.BigDecimal nuPlan, java.math.BigDecimal nuNotaOrig, java.math.BigDecimal codParc) throws java.sql.SQLException {
    try (java.sql.PreparedStatement del = conn.prepareStatement("DELETE FROM TGFPLAI WHERE NUPLAN = ? AND CODPARCFAT = ?")) {
        del.setBigDecimal(1, nuPlan);
        del.setBigDecimal(2, codParc);
        del.executeUpdate();
    }
    java.util.List<java.math.BigDecimal[]> contatos = new java.util.ArrayList<java.math.BigDecimal[]>();
    try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT PLAC.CODCONTATO, COALESCE(CTT.QTDENTREGACESTAS, 0) FROM TGFPLAC PLAC JOIN TGFCTT CTT ON CTT.CODPARC = PLAC.CODPARCFAT AND CTT.CODCONTATO = PLAC.CODCONTATO WHERE PLAC.NUPLAN = ? AND PLAC.CODPARCFAT = ? ORDER BY PLAC.CODCONTATO")) {
        ps.setBigDecimal(1, nuPlan);
        ps.setBigDecimal(2, codParc);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                contatos.add(new java.math.BigDecimal[] { rs.getBigDecimal(1), rs.getBigDecimal(2) });
            }
        }
    }
    try (java.sql.PreparedStatement itens = conn.prepareStatement("SELECT SEQUENCIA, QTDNEG - COALESCE(QTDENTREGUE, 0) FROM TGFITE WHERE NUNOTA = ? ORDER BY SEQUENCIA");
         java.sql.PreparedStatement ins = conn.prepareStatement("INSERT INTO TGFPLAI (NUPLAN, CODPARCFAT, CODCONTATO, SEQUENCIAORIG, QTDNEG) VALUES (?, ?, ?, ?, ?)")) {
        itens.setBigDecimal(1, nuNotaOrig);
        try (java.sql.ResultSet rs = itens.executeQuery()) {
            while (rs.next()) {
                java.math.BigDecimal restante = rs.getBigDecimal(2);
                for (java.math.BigDecimal[] contato : contatos) {
                    java.math.BigDecimal qtd = contato[1].min(restante);
                    if (qtd.signum() <= 0) {
                        continue;
                    }
                    ins.setBigDecimal(1, nuPlan);
                    ins.setBigDecimal(2, codParc);
                    ins.setBigDecimal(3, contato[0]);
                    ins.setBigDecimal(4, rs.getBigDecimal(1));
                    ins.setBigDecimal(5, qtd);
                    ins.executeUpdate();
                    restante = restante.subtract(qtd);
                }
            }
        }
    }
}
$$;

-- STP_RESOLVE_TOP_FAT(NUNOTA, CODUSU, out CODTIPOPER): the platform's automatic TOP of an order's
-- invoicing (plain stand-in): none is resolved. H2 has no output parameters: the call answers one
-- row whose third column is the output.
CREATE ALIAS IF NOT EXISTS STP_RESOLVE_TOP_FAT AS $$
java.sql.ResultSet resolveTopFat(java.math.BigDecimal nuNota, java.math.BigDecimal codUsu, java.math.BigDecimal codTipOper) {
    org.h2.tools.SimpleResultSet rs = new org.h2.tools.SimpleResultSet();
    rs.addColumn("NUNOTA", java.sql.Types.NUMERIC, 10, 0);
    rs.addColumn("CODUSU", java.sql.Types.NUMERIC, 10, 0);
    rs.addColumn("CODTIPOPER", java.sql.Types.NUMERIC, 10, 0);
    rs.addRow(nuNota, codUsu, null);
    return rs;
}
$$;

-- STP_EFETIVA_CONSOLIDACAO_GOL(): the consolidation's rows of TGFMGC_TMP become TGFMGC's.
CREATE ALIAS IF NOT EXISTS STP_EFETIVA_CONSOLIDACAO_GOL AS $$
void efetivar(java.sql.Connection conn) throws java.sql.SQLException {
    try (java.sql.Statement st = conn.createStatement()) {
        st.executeUpdate("INSERT INTO TGFMGC (CODCONFIG, CODTIPVENDA, CODEMP, REFERENCIA, CODPROD, CONTROLE, CODVEND, CODPARC, CODCENCUS, CODNAT, CODPROJ, CODTIPOPER, CODLOCALORIG, GOLSINAL, GOLDEV, RECDESP, COFINS, CUSTOGER, CUSTOVAR, LUCRO, M3TOTAL, MARGEMCONTRIB, PARTCUSTOFIXO, PESOBRUTOTOTAL, PESOLIQTOTAL, PIS, QTDNEGTOTAL, QTDNOTASTOTAL, VALORVENDA) SELECT CODCONFIG, CODTIPVENDA, CODEMP, REFERENCIA, CODPROD, CONTROLE, CODVEND, CODPARC, CODCENCUS, CODNAT, CODPROJ, CODTIPOPER, CODLOCALORIG, GOLSINAL, GOLDEV, RECDESP, COFINS, CUSTOGER, CUSTOVAR, LUCRO, M3TOTAL, MARGEMCONTRIB, PARTCUSTOFIXO, PESOBRUTOTOTAL, PESOLIQTOTAL, PIS, QTDNEGTOTAL, QTDNOTASTOTAL, VALORVENDA FROM TGFMGC_TMP");
    }
}
$$;

-- STP_OBTEM_PRECO3(nuTab, codProd, codLocal, controle, data, OUT preco): the product's price in the
-- price table version nuTab: its exception (TGFEXC) at the local and control (any, when null); else,
-- for a table made from another (TGFTAB.CODTABORIG), the origin table's price in force at data
-- raised by the table's PERCENTUAL. Its row holds the arguments and, last, the price.
CREATE ALIAS IF NOT EXISTS STP_OBTEM_PRECO3 AS $$
java.sql.ResultSet obtemPreco3(java.sql.Connection conn, java.math.BigDecimal nuTab, java.math.BigDecimal codProd, java.math.BigDecimal codLocal, String controle, java.sql.Timestamp data, Double preco) throws java.sql.SQLException {
    java.math.BigDecimal fator = java.math.BigDecimal.ONE;
    java.math.BigDecimal valor = null;
    boolean colunas = "jdbc:columnlist:connection".equals(conn.getMetaData().getURL());
    java.math.BigDecimal tabela = colunas ? null : nuTab;
    for (int nivel = 0; tabela != null && valor == null && nivel < 20; nivel++) {
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT VLRVENDA FROM TGFEXC WHERE NUTAB = ? AND CODPROD = ? AND (? IS NULL OR CODLOCAL = ?) AND (? IS NULL OR CONTROLE = ?) ORDER BY CODLOCAL, CONTROLE")) {
            ps.setBigDecimal(1, tabela);
            ps.setBigDecimal(2, codProd);
            ps.setBigDecimal(3, codLocal);
            ps.setBigDecimal(4, codLocal);
            ps.setString(5, controle);
            ps.setString(6, controle);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    valor = rs.getBigDecimal(1).multiply(fator);
                }
            }
        }
        java.math.BigDecimal origem = null;
        if (valor == null) {
            try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT ORI.NUTAB, TAB.PERCENTUAL FROM TGFTAB TAB, TGFTAB ORI WHERE TAB.NUTAB = ? AND ORI.CODTAB = TAB.CODTABORIG AND TAB.CODTABORIG <> TAB.CODTAB AND ORI.DTVIGOR <= ? ORDER BY ORI.DTVIGOR DESC")) {
                ps.setBigDecimal(1, tabela);
                ps.setTimestamp(2, data);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        origem = rs.getBigDecimal(1);
                        java.math.BigDecimal perc = rs.getBigDecimal(2) == null ? java.math.BigDecimal.ZERO : rs.getBigDecimal(2);
                        fator = fator.multiply(java.math.BigDecimal.valueOf(100).add(perc)).divide(java.math.BigDecimal.valueOf(100));
                    }
                }
            }
        }
        tabela = origem;
    }
    org.h2.tools.SimpleResultSet row = new org.h2.tools.SimpleResultSet();
    row.addColumn("NUTAB", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("CODPROD", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("CODLOCAL", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("CONTROLE", java.sql.Types.VARCHAR, 20, 0);
    row.addColumn("DATA", java.sql.Types.TIMESTAMP, 0, 0);
    row.addColumn("PRECO", java.sql.Types.DOUBLE, 0, 0);
    if (!colunas) {
        row.addRow(nuTab, codProd, codLocal, controle, data, valor == null ? null : valor.doubleValue());
    }
    return row;
}
$$;
-- STP_OBTEM_PRECO2(nuTab, codProd, data, OUT preco): STP_OBTEM_PRECO3 at any local and control.
CREATE ALIAS IF NOT EXISTS STP_OBTEM_PRECO2 AS $$
java.sql.ResultSet obtemPreco2(java.sql.Connection conn, java.math.BigDecimal nuTab, java.math.BigDecimal codProd, java.sql.Timestamp data, Double preco) throws java.sql.SQLException {
    Double valor = null;
    if (!"jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) try (java.sql.PreparedStatement ps = conn.prepareStatement("CALL STP_OBTEM_PRECO3(?, ?, NULL, NULL, ?, NULL)")) {
        ps.setBigDecimal(1, nuTab);
        ps.setBigDecimal(2, codProd);
        ps.setTimestamp(3, data);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                valor = (Double) rs.getObject(6);
            }
        }
    }
    org.h2.tools.SimpleResultSet row = new org.h2.tools.SimpleResultSet();
    row.addColumn("NUTAB", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("CODPROD", java.sql.Types.NUMERIC, 10, 0);
    row.addColumn("DATA", java.sql.Types.TIMESTAMP, 0, 0);
    row.addColumn("PRECO", java.sql.Types.DOUBLE, 0, 0);
    if (!"jdbc:columnlist:connection".equals(conn.getMetaData().getURL())) {
        row.addRow(nuTab, codProd, data, valor);
    }
    return row;
}
$$;
