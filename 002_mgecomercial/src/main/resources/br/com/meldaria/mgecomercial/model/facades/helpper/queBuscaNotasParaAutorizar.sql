-- The NF-e awaiting authorization (STATUSNFE 'E') that wait in TGFNPA, with their lot and user:
-- TIPO 'P' those never sent to be authorized, 'R' those already tried.
SELECT NPA.NUNOTA, CAB.NULOTENFE, CAB.CODUSU, NPA.COMPENSAR, NPA.DHULTTENTA
  FROM TGFNPA NPA
  JOIN TGFCAB CAB ON CAB.NUNOTA = NPA.NUNOTA
 WHERE CAB.STATUSNFE = 'E'
   AND ((:TIPO = 'P' AND COALESCE(NPA.QTDENVIO, 0) = 0) OR (:TIPO = 'R' AND NPA.QTDENVIO > 0))
 ORDER BY CAB.NULOTENFE, NPA.NUNOTA
