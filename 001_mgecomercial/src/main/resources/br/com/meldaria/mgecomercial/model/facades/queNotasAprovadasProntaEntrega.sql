-- The queued notes not yet finished that SEFAZ has approved meanwhile.
SELECT PEL.NUNOTA
  FROM TGFPEL PEL
  JOIN TGFCAB CAB ON CAB.NUNOTA = PEL.NUNOTA
 WHERE PEL.STATUS < 4
   AND COALESCE(PEL.STATUSNFE, '.') <> 'C'
   AND CAB.STATUSNFE = 'A'
