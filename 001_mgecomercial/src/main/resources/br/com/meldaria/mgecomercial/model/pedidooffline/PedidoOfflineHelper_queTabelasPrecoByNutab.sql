-- The price tables in force: for each table (CODTAB) its latest version (NUTAB) begun by today
-- (read by PedidoOfflineHelper.getTabelasPrecoAtivaSemContexto).
SELECT TAB.NUTAB,
       TAB.CODTAB
  FROM TGFTAB TAB
 WHERE TAB.DTVIGOR = (SELECT MAX(T2.DTVIGOR) FROM TGFTAB T2 WHERE T2.CODTAB = TAB.CODTAB AND T2.DTVIGOR <= CURRENT_TIMESTAMP)
 ORDER BY TAB.CODTAB
