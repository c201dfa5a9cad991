-- The stock locations (and controls) of product :CODPROD, for its price details (read by
-- ConsultaDetalhesPrecoHelper.mandarLocais; ${ORDEM} orders the controls).
SELECT E.CODLOCAL,
       LOC.DESCRLOCAL,
       LOC.USADESCCTRL,
       CASE WHEN :PARAM_USA_CONTROLE = 'S' THEN E.CONTROLE ELSE ' ' END AS CONTROLE
  FROM TGFEST E
 INNER JOIN TGFLOC LOC ON LOC.CODLOCAL = E.CODLOCAL
 WHERE E.CODPROD = :CODPROD
 ORDER BY E.CODLOCAL, ${ORDEM}
