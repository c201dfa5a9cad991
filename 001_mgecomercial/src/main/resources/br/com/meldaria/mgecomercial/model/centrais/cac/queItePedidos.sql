-- The partner's pending items of movement :TIPMOV for the same company, product, location and
-- control (a blank control as ' '), with the quantity still to deliver (QTD), oldest first.
SELECT ITE.NUNOTA,
       ITE.SEQUENCIA,
       ITE.QTDNEG - COALESCE(ITE.QTDENTREGUE, 0) AS QTD
  FROM TGFITE ITE
       INNER JOIN TGFCAB C ON (C.NUNOTA = ITE.NUNOTA)
 WHERE C.TIPMOV = :TIPMOV
   AND C.CODPARC = :CODPARC
   AND ITE.CODEMP = :CODEMP
   AND ITE.CODPROD = :CODPROD
   AND ITE.CODLOCALORIG = :LOCAL
   AND COALESCE(ITE.CONTROLE, ' ') = :CONTROLE
   AND ITE.PENDENTE = 'S'
   AND ITE.QTDNEG - COALESCE(ITE.QTDENTREGUE, 0) > 0
   /* TOP */
 ORDER BY C.DTNEG /* ORDENA */, ITE.NUNOTA, ITE.SEQUENCIA
