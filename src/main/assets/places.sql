select id, placeName, placeType, latitude, longitude, radius
from (
 select p.id as id, p.name as placeName, a.value as placeType,
 cast(c.latitude as text) as latitude, cast(c.longitude as text) as longitude, p.radius as radius
 from {prefix}Place p
 left join {prefix}LatLongCoords c on c.pointId = p.id
 left join {prefix}PlaceAttribute a on a.placeId = p.id and a.name = 'type'
 order by p.id
)
{orderingTerm}
limit max({high} - {low} + 1, 0) offset {low}
