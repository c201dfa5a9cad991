-- Pending sale orders of the operation type negotiated in the window, with the value that the
-- maximum exchange discount allows; an order that already holds exchange items (USOPROD 'D') is
-- left out.
SELECT CAB.NUNOTA, CAB.CODEMP, CAB.CODPARC, CAB.DTNEG,
       CAB.VLRNOTA * :PERCDESC / 100 AS VLRPERMITIDO
  FROM TGFCAB CAB
 WHERE CAB.CODTIPOPER = :CODTIPOPER
   AND CAB.PENDENTE = 'S'
   AND TRUNC(CAB.DTNEG) BETWEEN :DTINICIO AND :DTFIM
   AND NOT EXISTS (SELECT 1 FROM TGFITE ITE WHERE ITE.NUNOTA = CAB.NUNOTA AND ITE.USOPROD = 'D')
 ORDER BY CAB.NUNOTA
