-- "Trazer todos os produtos" of AtualizaPrecoVendaCrudListener: the prices of the table's version in force now, then the
-- products that it has no price for, as NUTAB 0. Each half takes the table's code, then the filters that the listener
-- writes in its where block; the tables that a personal filter adds go in its from block.
SELECT Excecao.NUTAB, Excecao.VLRVENDA, Excecao.TIPO, Produto.CODPROD, Excecao.CODLOCAL, Excecao.CONTROLE
FROM TGFPRO Produto
INNER JOIN TGFEXC Excecao ON (Excecao.CODPROD = Produto.CODPROD)
INNER JOIN TGFTAB TabelaPreco ON (TabelaPreco.NUTAB = Excecao.NUTAB)
INNER JOIN TGFNTA NomeTabelasPreco ON (NomeTabelasPreco.CODTAB = TabelaPreco.CODTAB)
LEFT JOIN TGFGRU GrupoProduto ON (GrupoProduto.CODGRUPOPROD = Produto.CODGRUPOPROD)
LEFT JOIN TGFLOC LocalFinanceiro ON (LocalFinanceiro.CODLOCAL = Excecao.CODLOCAL)
${from}
WHERE TabelaPreco.CODTAB = ?
  AND TabelaPreco.DTVIGOR = (SELECT MAX(TAB.DTVIGOR) FROM TGFTAB TAB WHERE TAB.CODTAB = TabelaPreco.CODTAB AND TAB.DTVIGOR <= CURRENT_TIMESTAMP)
  ${where}
UNION ALL
SELECT 0 AS NUTAB, CAST(NULL AS NUMERIC(20, 6)) AS VLRVENDA, CAST(NULL AS CHAR(1)) AS TIPO, Produto.CODPROD, 0 AS CODLOCAL, ' ' AS CONTROLE
FROM TGFPRO Produto
LEFT JOIN TGFGRU GrupoProduto ON (GrupoProduto.CODGRUPOPROD = Produto.CODGRUPOPROD)
${from}
WHERE NOT EXISTS (SELECT 1 FROM TGFEXC EXC INNER JOIN TGFTAB TAB ON (TAB.NUTAB = EXC.NUTAB)
                  WHERE EXC.CODPROD = Produto.CODPROD AND TAB.CODTAB = ?
                    AND TAB.DTVIGOR = (SELECT MAX(TAB2.DTVIGOR) FROM TGFTAB TAB2 WHERE TAB2.CODTAB = TAB.CODTAB AND TAB2.DTVIGOR <= CURRENT_TIMESTAMP))
  ${where}
ORDER BY 4, 5, 6
