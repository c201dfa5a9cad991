-- The turnover of the items of the confirmed notes whose operation type counts in the turnover
-- analysis (TGFTOP.ANALISEGIRO, the sign of the movement): by operation type, day, product and
-- volume, and by company, local and control when the schedule considers them (the markers that
-- the job fills), with the product's last cost up to the day.
SELECT Y.CODTIPOPER,
       Y.DTNEG
       /*, ITE.CODEMP */
       /*, ITE.CODLOCALORIG */
       /*, ITE.CONTROLE */,
       Y.CODPROD,
       Y.CODVOL,
       SUM(Y.QTDNEG) AS QTDNEG,
       CASE WHEN SUM(Y.QTDNEG) = 0 THEN 0 ELSE SUM(Y.VLRTOT) / SUM(Y.QTDNEG) END AS VLRUNIT,
       SUM(Y.VLRTOT) AS VLRTOT,
       COUNT(DISTINCT Y.NUNOTA) AS POPULARIDADE
       /* Margem */
       /* CustoVar */
       /* Lucro */,
       MAX(CUS.CUSREP) AS CUSREP,
       MAX(CUS.CUSGER) AS CUSGER,
       MAX(CUS.CUSVARIAVEL) AS CUSVARIAVEL,
       MAX(CUS.CUSSEMICM) AS CUSSEMICM,
       MAX(CUS.CUSMEDICM) AS CUSMEDICM,
       MAX(CUS.ENTRADASEMICMS) AS ENTRADASEMICMS,
       MAX(CUS.ENTRADACOMICMS) AS ENTRADACOMICMS
  FROM (SELECT TGFCAB.CODTIPOPER,
               /* TGFCAB.DTNEG */ AS DTNEG,
               TGFCAB.CODEMP,
               COALESCE(ITE.CODLOCALORIG, 0) AS CODLOCALORIG,
               COALESCE(ITE.CONTROLE, ' ') AS CONTROLE,
               ITE.CODPROD,
               ITE.CODVOL,
               ITE.QTDNEG * TGFTOP.ANALISEGIRO AS QTDNEG,
               (ITE.VLRTOT - COALESCE(ITE.VLRDESC, 0)) * TGFTOP.ANALISEGIRO AS VLRTOT,
               TGFCAB.NUNOTA
          FROM TGFCAB
          JOIN TGFITE ITE ON ITE.NUNOTA = TGFCAB.NUNOTA
          JOIN TGFTOP ON TGFTOP.CODTIPOPER = TGFCAB.CODTIPOPER AND TGFTOP.DHALTER = TGFCAB.DHTIPOPER
         WHERE TGFCAB.STATUSNOTA = 'L'
           AND TGFTOP.ANALISEGIRO <> 0
           /* FILTRO_DATA */
           /*FILTER*/
           /*FILTRO_ADICIONAL*/
           /*ITE_FILTRO_USOPROD*/
         ORDER BY TGFCAB.NUNOTA /*, ADAPTAR TGFCAB.DTNEG GRUPO */) Y
       /* ${LEFT_JOIN_IMPOSTOS} */
       /* ${LEFT_JOIN_COMISSAO_MULTIPLA} */
  LEFT JOIN TGFCUS CUS ON CUS.CODPROD = Y.CODPROD
       AND CUS.DTATUAL = (SELECT MAX(C.DTATUAL) FROM TGFCUS C WHERE C.CODPROD = Y.CODPROD AND C.DTATUAL <= Y.DTNEG)
 GROUP BY Y.CODTIPOPER, Y.DTNEG, Y.CODPROD, Y.CODVOL
       /*, ADAPTAR ITE.CODEMP GRUPO */
       /*, ADAPTAR ITE.CODLOCALORIG GRUPO */
       /*, ADAPTAR ITE.CONTROLE GRUPO */
