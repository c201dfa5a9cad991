-- The raw materials of the finished product's composition with what the company's stock holds
-- reserved (committed) of each.
SELECT ICP.CODMATPRIMA,
       (SELECT SUM(EST.RESERVADO)
          FROM TGFEST EST
         WHERE EST.CODEMP = :CODEMP
           AND EST.CODPROD = ICP.CODMATPRIMA) AS EMPENHO
  FROM TGFICP ICP
 WHERE ICP.CODPROD = :COD_PA
   AND ICP.VARIACAO = :VARIACAO_PA
   AND ICP.CODLOCAL = :CODLOCAL_PA
   AND ICP.CONTROLE = :CONTROLE_PA
