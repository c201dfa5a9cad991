-- The cash register's supplies (RECDESP 1) and withdrawals (RECDESP -1): its movements of bank origin (B).
SELECT MCX.RECDESP,
       SUM(MCX.VALOR) AS SALDO
  FROM TGFMCX MCX
 WHERE MCX.NUCAIXA = :NUCAIXA
   AND MCX.ORIGEM = 'B'
 GROUP BY MCX.RECDESP
