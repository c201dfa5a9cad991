-- How many of the notes of the NUNOTAS marker wait for their authorization.
SELECT COUNT(*) AS QTD
  FROM TGFNPA
 WHERE /*NUNOTAS*/
