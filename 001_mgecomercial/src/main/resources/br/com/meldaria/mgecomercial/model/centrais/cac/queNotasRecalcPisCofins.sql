-- The notes whose PIS/COFINS is recalculated (the caller puts " AND C.NUNOTA IN (...)" in place of the
-- NOTAS comment), each with whether it is already posted to accounting (S/N).
SELECT C.NUNOTA,
       NVL(C.CONTABILIZADO, 'N') AS CONTABILIZADO
  FROM TGFCAB C
 WHERE 1 = 1 /*${NOTAS}*/
 ORDER BY C.NUNOTA
