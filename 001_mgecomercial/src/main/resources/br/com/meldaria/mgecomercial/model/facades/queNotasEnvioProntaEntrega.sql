-- The notes of the pronta-entrega queue at the given stage, oldest first; cancellation requests
-- (STATUSNFE 'C') are the canceller's.
SELECT PEL.NUNOTA
  FROM TGFPEL PEL
 WHERE PEL.STATUS = :STATUS
   AND COALESCE(PEL.STATUSNFE, '.') <> 'C'
 ORDER BY PEL.CODPEL
