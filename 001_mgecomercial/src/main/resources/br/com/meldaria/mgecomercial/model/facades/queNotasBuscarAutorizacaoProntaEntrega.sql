-- The company's queued notes at the given stage that were sent and wait for SEFAZ's answer.
SELECT PEL.NUNOTA
  FROM TGFPEL PEL
  JOIN TGFCAB CAB ON CAB.NUNOTA = PEL.NUNOTA
 WHERE PEL.STATUS = :STATUS
   AND COALESCE(PEL.STATUSNFE, '.') <> 'C'
   AND CAB.STATUSNFE IN ('E', 'I')
   AND CAB.CODEMP = :CODEMP
 ORDER BY PEL.CODPEL
