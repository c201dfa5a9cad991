-- The companies whose queued notes at the given stage were sent and wait for SEFAZ's answer.
SELECT DISTINCT CAB.CODEMP
  FROM TGFPEL PEL
  JOIN TGFCAB CAB ON CAB.NUNOTA = PEL.NUNOTA
 WHERE PEL.STATUS = :STATUS
   AND COALESCE(PEL.STATUSNFE, '.') <> 'C'
   AND CAB.STATUSNFE IN ('E', 'I')
 ORDER BY CAB.CODEMP
