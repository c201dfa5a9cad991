-- The product's stock by control (the grade's "LINE/COLUMN" code), over every company and location.
SELECT EST.CONTROLE,
       SUM(EST.ESTOQUE) AS ESTOQUE
  FROM TGFEST EST
 WHERE EST.CODPROD = :CODPROD
 GROUP BY EST.CONTROLE
