-- The NFS-e awaiting authorization (STATUSNFSE 'E') that wait in TGFNPA, with their lot, user and
-- last try: TIPO 'P' those never sent to be authorized, 'R' those already tried.
SELECT NPA.NUNOTA, CAB.NULOTENFE, CAB.CODUSU, NPA.COMPENSAR, NPA.DHULTTENTA
  FROM TGFNPA NPA
  JOIN TGFCAB CAB ON CAB.NUNOTA = NPA.NUNOTA
 WHERE CAB.STATUSNFSE = 'E'
   AND ((:TIPO = 'P' AND COALESCE(NPA.QTDENVIO, 0) = 0) OR (:TIPO = 'R' AND NPA.QTDENVIO > 0))
 ORDER BY CAB.NULOTENFE, NPA.NUNOTA
