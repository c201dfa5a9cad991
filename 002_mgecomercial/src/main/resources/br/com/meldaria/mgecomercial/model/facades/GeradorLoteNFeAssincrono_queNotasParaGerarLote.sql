-- The notes that wait in TGFNPG for their NF-e lot, with their status: TIPO 'P' those never sent,
-- 'R' those to be sent again.
SELECT NPG.NUNOTA, CAB.STATUSNFE,
       CASE WHEN COALESCE(NPG.QTDENVIO, 0) > 0 THEN 'R' ELSE 'P' END AS TIPO
  FROM TGFNPG NPG
  JOIN TGFCAB CAB ON CAB.NUNOTA = NPG.NUNOTA
 ORDER BY NPG.NUNOTA
