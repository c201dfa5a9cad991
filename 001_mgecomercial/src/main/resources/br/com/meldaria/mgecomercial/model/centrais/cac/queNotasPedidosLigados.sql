-- The orders (and other notes) that the note's items were linked from (TGFVAR), once each.
SELECT DISTINCT ORIG.NUNOTA,
       ORIG.NUMNOTA,
       ORIG.DTNEG,
       ORIG.TIPMOV,
       ORIG.CODPARC,
       ORIG.VLRNOTA
  FROM TGFVAR VAR
       INNER JOIN TGFCAB ORIG ON (ORIG.NUNOTA = VAR.NUNOTAORIG)
 WHERE VAR.NUNOTA = :NUNOTA
 ORDER BY ORIG.NUNOTA
