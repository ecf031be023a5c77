delete from {prefix}Position
where id in (select positionId from {prefix}PositionRecord where logId = {posLogId})
