-- The product's price in the same price table code at the last validity before :DTANT (read by VariacoesPrecoProdutoCRUDListener).
SELECT EXC.VLRVENDA AS VLRANT
FROM TGFEXC EXC
INNER JOIN TGFTAB TAB ON (TAB.NUTAB = EXC.NUTAB)
WHERE TAB.CODTAB = :CODTAB
  AND EXC.CODPROD = :CODPROD
  AND TAB.DTVIGOR = (SELECT MAX(TAB2.DTVIGOR)
                     FROM TGFTAB TAB2
                     INNER JOIN TGFEXC EXC2 ON (EXC2.NUTAB = TAB2.NUTAB)
                     WHERE TAB2.CODTAB = :CODTAB
                       AND EXC2.CODPROD = :CODPROD
                       AND TAB2.DTVIGOR < :DTANT)
