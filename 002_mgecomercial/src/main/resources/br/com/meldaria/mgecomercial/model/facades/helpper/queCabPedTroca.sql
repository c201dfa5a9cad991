-- The exchange orders of the company and partner negotiated on the sale's date that still have
-- pending items, with their total value; no row when there is none.
SELECT SUM(CAB.VLRNOTA) AS VLRNOTA
  FROM TGFCAB CAB
 WHERE CAB.CODTIPOPER = :CODTIPOPER
   AND CAB.CODEMP = :CODEMP
   AND CAB.CODPARC = :CODPARC
   AND TRUNC(CAB.DTNEG) = TRUNC(CAST(:DTNEG AS TIMESTAMP))
   AND EXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = CAB.NUNOTA AND ITE.PENDENTE = 'S')
 GROUP BY CAB.CODEMP, CAB.CODPARC
