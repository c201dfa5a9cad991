-- The notes of the recalculation whose NF-e is already approved (STATUSNFE A): any row makes the user
-- confirm the recalculation first. The caller puts "AND NUNOTA IN (...)" in place of the NOTAS comment.
SELECT NUNOTA
  FROM TGFCAB
 WHERE STATUSNFE = 'A' /*${NOTAS}*/
