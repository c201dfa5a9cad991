-- The cancellation requests (STATUSNFE 'C') not yet handled; block SIM keeps the notes that SEFAZ
-- approved, block NAO the others.
SELECT PEL.NUNOTA
  FROM TGFPEL PEL
  JOIN TGFCAB CAB ON CAB.NUNOTA = PEL.NUNOTA
 WHERE PEL.STATUS = -1
   AND PEL.STATUSNFE = 'C'
   /*SIM AND CAB.STATUSNFE = 'A'*/
   /*NAO AND COALESCE(CAB.STATUSNFE, '.') <> 'A'*/
 ORDER BY PEL.CODPEL
